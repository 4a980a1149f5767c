// Stand-in for m4.d_2, the obfuscated name of com.google.firebase.encoders.ObjectEncoder (Firebase
// encoders, not served): a(object, context) encodes the object as a JSON object.
package m4;

import java.io.IOException;

public interface d_2<T> {
    void a(T object, e_2 context) throws IOException;
}
