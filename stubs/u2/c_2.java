// Stand-in for u2.c_2, the obfuscated name of com.google.android.gms.appset.AppSetIdInfo
// (play-services-appset, not served): the App Set ID and its scope (1 = app, 2 = developer).
package u2;

public final class c_2 {
    private final String id;
    private final int scope;

    public c_2(String id, int scope) {
        this.id = id;
        this.scope = scope;
    }

    public String getId() {
        return id;
    }

    public int getScope() {
        return scope;
    }
}
