/*
 * Checks that QueryCache hands each stored entry out only once and drops its oldest entry when
 * full.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryCacheTest {
    @Test
    public void handsAnEntryOutOnce() {
        QueryCache cache = new QueryCache();
        cache.put("q1", "{json}");
        assertEquals("{json}", cache.take("q1"));
        assertNull(cache.take("q1"));
    }

    @Test
    public void keepsAtMostItsConfiguredEntriesDroppingTheOldest() {
        QueryCache cache = new QueryCache();
        // Stores maxEntries + 1 entries, q0 through q{maxEntries}. With a limit of 3 that would be
        // q0 to q3, so exactly q0 must have been dropped.
        for (int i = 0; i <= cache.maxEntries; i++) cache.put("q" + i, "v" + i);
        assertNull(cache.take("q0"));
        assertEquals("v1", cache.take("q1"));
        assertEquals("v" + cache.maxEntries, cache.take("q" + cache.maxEntries));
    }
}
