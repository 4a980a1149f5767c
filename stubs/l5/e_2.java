// Stands in for l5.e_2, the obfuscated com.squareup.picasso.Callback (Picasso is not served here):
// a() = onSuccess(), b() = onError().
package l5;

public interface e_2 {
    void a();

    void b();
}
