// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads SDK, not served here).
// Only its class is used, as the key of the AdMob network extras (e.g. "npa").
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
