package com.mivorio.dev666623.app848985;

/**
 * What the screens keep of the cache service they are bound to ({@link AudioCacheService}).
 */
public interface CacheHelper {

    /** Told the new state each time a tracked entry's state changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
