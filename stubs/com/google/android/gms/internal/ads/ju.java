// Stand-in for com.google.android.gms.internal.ads.ju, the ads SDK's flag reader (Google Mobile Ads
// SDK, not served): ju.c() is the reader, c(flag) the flag's value.
package com.google.android.gms.internal.ads;

public final class ju {
    private static final ju INSTANCE = new ju();

    private ju() {
    }

    public static ju c() {
        return INSTANCE;
    }

    public Object c(xy<?> flag) {
        return flag.value;
    }
}
