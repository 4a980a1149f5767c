// Stand-in for n4.b_2, the obfuscated name of com.google.firebase.encoders.config.EncoderConfig
// (Firebase encoders, not served): a(type, encoder) = registerEncoder(type, objectEncoder).
package n4;

import m4.d_2;

public interface b_2<T extends b_2<T>> {
    <U> T a(Class<U> type, d_2<? super U> encoder);
}
