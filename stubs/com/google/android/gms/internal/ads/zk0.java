// Stand-in for com.google.android.gms.internal.ads.zk0, the ads SDK's logger (Google Mobile Ads SDK,
// not served): d(message, exception) logs an error under the tag "Ads".
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class zk0 {
    private zk0() {
    }

    public static void d(String message, Exception exception) {
        Log.e("Ads", message, exception);
    }
}
