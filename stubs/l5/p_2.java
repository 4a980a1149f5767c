// Stands in for l5.p_2, the obfuscated com.squareup.picasso.MemoryPolicy (Picasso is not served here).
package l5;

public enum p_2 {
    NO_CACHE,
    NO_STORE
}
