/*
 * Shared stateless function that casts its argument to Exception, passes it to zk0.d, and returns
 * null.
 */
package app.store;

import com.google.android.gms.internal.ads.zk0;
import com.google.android.gms.internal.ads.zy2;

final class ExceptionLogger implements zy2 {
  static final zy2 INSTANCE = new ExceptionLogger();
  private ExceptionLogger() {
  }

  @Override // zy2
  public final Object a(Object obj) {
    zk0.d("", (Exception) obj);
    return null;
  }

}
