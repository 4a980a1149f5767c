/*
 * Keyed source that fetches a string asynchronously and accepts listeners.
 */
package app.source;

import concurrent.ValueFuture;

public interface ValueSource {

  ValueFuture<String> fetchValue();

  String getKey();

  void addListener(Listener listener);

  public interface Listener {
  }
}
