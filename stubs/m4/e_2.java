// Stand-in for m4.e_2, the obfuscated name of com.google.firebase.encoders.ObjectEncoderContext
// (Firebase encoders, not served). Only the type is used.
package m4;

public interface e_2 {
}
