/*
 * Pins the ad size constants to their pixel dimensions and the request error enum to its four
 * messages.
 */
package ads.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AdModelTest {
    @Test
    public void adSizesHaveTheirDefinedDimensions() {
        assertEquals(320, AdSize.BANNER.getWidth());
        assertEquals(50, AdSize.BANNER.getHeight());
        assertEquals(728, AdSize.LEADERBOARD.getWidth());
        assertEquals(600, AdSize.WIDE_SKYSCRAPER.getHeight());
        // A size built from the same 320 by 50 pair equals BANNER, so equality goes by dimensions
        // and not by identity.
        assertEquals(AdSize.BANNER, new AdSize(new d2.f_2(320, 50)));
        assertNotEquals(AdSize.BANNER, AdSize.FULL_BANNER);
        // FLUID carries the negative markers -1 and -2 instead of real dimensions.
        assertEquals(-1, AdSize.FLUID.getWidth());
        assertEquals(-2, AdSize.FLUID.getHeight());
    }

    @Test
    public void errorCodesCarryTheirMessages() {
        assertEquals(4, AdRequestError.values().length);
        assertEquals("A network error occurred.", AdRequestError.NETWORK_ERROR.toString());
        assertEquals("Invalid Ad request.", AdRequestError.INVALID_REQUEST.toString());
    }
}
