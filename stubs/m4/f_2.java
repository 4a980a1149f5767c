// Stand-in for m4.f_2, the obfuscated name of com.google.firebase.encoders.ValueEncoder (Firebase
// encoders, not served): a(value, context) encodes the value as one JSON value.
package m4;

import java.io.IOException;

public interface f_2<T> {
    void a(T value, g_2 context) throws IOException;
}
