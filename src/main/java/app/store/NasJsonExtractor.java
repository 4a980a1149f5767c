/*
 * Shared stateless function that casts its argument to a JSONObject and returns optString of its
 * "nas" key.
 */
package app.store;

import com.google.android.gms.internal.ads.zy2;

import org.json.JSONObject;

final class NasJsonExtractor implements zy2 {
  static final zy2 INSTANCE = new NasJsonExtractor();
  private NasJsonExtractor() {
  }

  @Override // zy2
  public final Object a(Object obj) {
    return ((JSONObject) obj).optString("nas");
  }

}
