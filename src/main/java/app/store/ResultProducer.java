/*
 * Abstract source whose produce call returns a q63 of ResultItem.
 */
package app.store;

import com.google.android.gms.internal.ads.q63;

public abstract class ResultProducer {

  public abstract q63<ResultItem> produce();

}
