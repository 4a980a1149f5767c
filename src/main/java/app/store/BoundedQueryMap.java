package app.store;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of a QueryCache in insertion order (oldest first); drops the oldest entry when there
 * are more than the cache's maxEntries.
 */
final class BoundedQueryMap extends LinkedHashMap<String, Pair<Long, String>> {
    private final QueryCache owner;

    BoundedQueryMap(QueryCache owner) {
        this.owner = owner;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Pair<Long, String>> eldest) {
        return size() > owner.maxEntries;
    }
}
