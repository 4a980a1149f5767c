// Stand-in for n4.a_2, the obfuscated name of com.google.firebase.encoders.config.Configurator
// (Firebase encoders, not served): a(config) registers encoders in the config.
package n4;

public interface a_2 {
    void a(b_2<?> config);
}
