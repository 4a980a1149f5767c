/*
 * Function object holding a Uri; applying it to a String key returns ValueLookup.applyToUri for
 * that Uri and key.
 */
package app.store;

import android.net.Uri;

import com.google.android.gms.internal.ads.zy2;

final class UriKeyFunction implements zy2 {
  private final Uri uri;

  UriKeyFunction(ValueLookup lookup, Uri uri) {
    this.uri = uri;
  }

  @Override // zy2
  public final Object a(Object obj) {
    return ValueLookup.applyToUri(this.uri, (String) obj);
  }

}
