// Stand-in for com.google.android.gms.internal.ads.vp3, the ads SDK's dependency provider interface
// (Google Mobile Ads SDK, not served): zzb() = get().
package com.google.android.gms.internal.ads;

public interface vp3 {
    Object zzb();
}
