// Stand-in for m4.b_2, the obfuscated name of com.google.firebase.encoders.EncodingException
// (Firebase encoders, not served): thrown when a value cannot be encoded.
package m4;

public final class b_2 extends RuntimeException {
    public b_2(String message) {
        super(message);
    }
}
