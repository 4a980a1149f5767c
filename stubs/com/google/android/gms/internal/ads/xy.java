// Stand-in for com.google.android.gms.internal.ads.xy, the ads SDK's flag definitions (Google Mobile
// Ads SDK, not served), reduced to the two flags of the query cache (app.store.QueryCache):
// G4 = most entries kept, H4 = how long (ms) an entry lives. The SDK gets their values from its
// server; here each flag has a fixed value (100 entries, 1 hour).
package com.google.android.gms.internal.ads;

public final class xy<T> {
    public static final xy<Integer> G4 = new xy<>(100);
    public static final xy<Long> H4 = new xy<>(3600000L);

    final T value;

    private xy(T value) {
        this.value = value;
    }
}
