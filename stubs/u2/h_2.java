// Stand-in for u2.h_2, the obfuscated name of com.google.android.gms.appset.zze (play-services-appset,
// not served): the Play services feature the App Set API needs ("app_set_id", version 1).
package u2;

import com.google.android.gms.common.Feature;

public final class h_2 {
    public static final Feature a = new Feature("app_set_id", 1L);
    public static final Feature[] b = {a};
}
