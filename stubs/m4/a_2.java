// Stand-in for m4.a_2, the obfuscated name of com.google.firebase.encoders.DataEncoder (Firebase
// encoders, not served): a(object, writer) = encode(object, writer).
package m4;

import java.io.IOException;
import java.io.Writer;

public interface a_2 {
    void a(Object object, Writer writer) throws IOException;
}
