// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not served here).
// Initialisation does nothing: no ad network is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
