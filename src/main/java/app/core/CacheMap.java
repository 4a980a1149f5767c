/*
 * A HashMap whose trimTo call, given a count to keep, leaves every entry in place.
 */
package app.core;

import java.util.HashMap;

public class CacheMap<K,V> extends HashMap<K,V> {

    public void trimTo(long countToLeave) {
        // do nothing
    }
}
