/*
 * Checks the writer from JsonEncoderBuilder.createWriter by encoding single values into a
 * StringWriter via its a method: strings are quoted with escaped quotes, booleans bare, and dates
 * as ISO-8601 UTC strings with milliseconds. An Integer has no encoder and raises m4.b_2 with a
 * message naming the type.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonEncoderBuilderTest {
    private static String encode(Object value) throws Exception {
        StringWriter out = new StringWriter();
        new JsonEncoderBuilder().createWriter().a(value, out);
        return out.toString();
    }

    @Test
    public void encodesStringsBooleansAndDatesAsItsCodeSays() throws Exception {
        assertEquals("\"a\\\"b\"", encode("a\"b"));
        assertEquals("true", encode(Boolean.TRUE));
        // 97445006 ms is one day (86400000) plus 3 h, 4 min, 5 s and 6 ms, hence
        // 1970-01-02T03:04:05.006Z.
        assertEquals("\"1970-01-02T03:04:05.006Z\"", encode(new Date(97445006L)));
    }

    @Test
    public void failsOnATypeWithNoEncoder() throws Exception {
        try {
            encode(Integer.valueOf(7));
            fail("an Integer has no encoder");
        } catch (m4.b_2 expected) {
            assertEquals("Couldn't find encoder for type java.lang.Integer", expected.getMessage());
        }
    }
}
