/*
 * Receives CacheManager's background size totals and clear completions.
 */
package org.evletro.library.cache;

public interface CacheManagerCallback {
  void onCalculateCacheSize(long size);
  void onEmptyCache();
}
