/*
 * Fluent builder: set signals and a request spec, then build a ResultProducer.
 */
package app.store;

import com.google.android.gms.internal.ads.n51;

public interface QueryBuilder {
  public QueryBuilder withSignals(n51 signals);

  public QueryBuilder withRequest(RequestSpec request);

  public ResultProducer build();
}
