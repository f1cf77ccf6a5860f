package com.mivorio.dev804224.app945856;

/**
 * Told when an item of an AudioCacheMap changes its state.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
