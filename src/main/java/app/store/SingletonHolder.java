/*
 * Holds one QueryCacheProvider, created when this class is first initialized.
 */
package app.store;

final class SingletonHolder {
  static final QueryCacheProvider instance = new QueryCacheProvider();
}
