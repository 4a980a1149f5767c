/*
 * Each zzb call builds a new QueryCache; getInstance returns SingletonHolder.instance.
 */
package app.store;

import com.google.android.gms.internal.ads.vp3;

public final class QueryCacheProvider implements vp3 {

  public static QueryCacheProvider getInstance() {
    return SingletonHolder.instance;
  }
  @Override
  public final Object zzb() {
    return new QueryCache();
  }
}
