/*
 * Holds strings by key, each stamped with the clock time at put; take returns an entry once and
 * deletes it. All public methods synchronize on the cache, and the map itself is also
 * synchronized.
 */
package app.store;

import android.util.Pair;

import com.google.android.gms.internal.ads.ju;
import com.google.android.gms.internal.ads.xy;

import services.AppServices;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Caches strings by key. Adding an entry removes the entries older than the configured expiry time.
 **/
public final class QueryCache {
  private final Map<String, Pair<Long, String>> entries;
  final int maxEntries;
  private final long expiryMillis;

  public QueryCache() {
    // Both limits are read once at construction, so later configuration changes do not affect an
    // existing cache.
    this.maxEntries = ((Integer) ju.c().c(xy.G4)).intValue();
    this.expiryMillis = ((Long) ju.c().c(xy.H4)).longValue();
    this.entries = Collections.synchronizedMap(new BoundedQueryMap(this));
  }

  private final void removeExpiredEntries() {
    long now = AppServices.getClock().currentTimeMillis();

    Set<Map.Entry<String, Pair<Long, String>>> entries = this.entries.entrySet();
    try {
      Iterator<Map.Entry<String, Pair<Long, String>>> it = entries.iterator();
      // The sweep stops at the first entry not older than expiryMillis; with expiryMillis 1000 and
      // now 5000, an entry stamped 3500 is removed, while one stamped 4200 halts the loop and
      // every later entry stays.
      while (it.hasNext() && now - ((Long) it.next().getValue().first).longValue() > this.expiryMillis) {
        it.remove();
      }
    } catch (ConcurrentModificationException e) {
      AppServices.getErrorReporter().report(e, "QueryJsonMap.removeExpiredEntries");
    }
  }

  public final synchronized void put(String str, String str2) {
    this.entries.put(str, new Pair<>(Long.valueOf(AppServices.getClock().currentTimeMillis()), str2));
    removeExpiredEntries();
  }

  public final synchronized String take(String str) {
    Pair<Long, String> pair = this.entries.get(str);
    if (pair == null) {
      return null;
    }
    String str2 = pair.second;
    this.entries.remove(str);
    return str2;
  }

  public final synchronized void remove(String str) {
    this.entries.remove(str);
  }

}
