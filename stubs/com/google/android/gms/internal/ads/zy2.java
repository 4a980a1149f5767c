// Stand-in for com.google.android.gms.internal.ads.zy2, the ads SDK's shaded copy of Guava's
// Function (Google Mobile Ads SDK, not served): a() = apply().
package com.google.android.gms.internal.ads;

public interface zy2 {
    Object a(Object input);
}
