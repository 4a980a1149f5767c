/*
 * Function object holding a list; applying it to a String key returns ValueLookup.applyToList for
 * that list and key.
 */
package app.store;

import com.google.android.gms.internal.ads.zy2;

import java.util.List;

final class ListKeyFunction implements zy2 {
  private final List keys;

  ListKeyFunction(ValueLookup lookup, List list) {
    this.keys = list;
  }

  @Override // zy2
  public final Object a(Object obj) {
    return ValueLookup.applyToList(this.keys, (String) obj);
  }

}
