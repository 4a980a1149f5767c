// Stand-in for com.google.android.gms.internal.ads.n51, an ads SDK signal module handed to
// app.store.QueryBuilder (Google Mobile Ads SDK, not served). Only the type is used.
package com.google.android.gms.internal.ads;

public final class n51 {
}
