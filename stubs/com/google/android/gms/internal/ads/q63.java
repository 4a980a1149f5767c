// Stand-in for com.google.android.gms.internal.ads.q63, the ads SDK's shaded ListenableFuture
// (Google Mobile Ads SDK, not served). Only the type is used.
package com.google.android.gms.internal.ads;

public interface q63<V> {
}
