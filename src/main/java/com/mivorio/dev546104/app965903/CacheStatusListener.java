/*
 * AudioCacheMap calls this after each record change, passing the key and state.
 */
package com.mivorio.dev546104.app965903;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
