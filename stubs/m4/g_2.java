// Stand-in for m4.g_2, the obfuscated name of com.google.firebase.encoders.ValueEncoderContext
// (Firebase encoders, not served): c(String) / d(boolean) = add(value), writing one JSON value.
package m4;

import java.io.IOException;

public interface g_2 {
    g_2 c(String value) throws IOException;

    g_2 d(boolean value) throws IOException;
}
