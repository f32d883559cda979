package com.mivorio.dev666623.app848985;

/**
 * One entry of an {@link AudioCacheMap}: where the cached copy of a track is, whether that copy
 * can be played, and the track's state in the cache and in playback.
 */
public class CacheItem {

    public enum CacheState {
        /** Nothing cached or going on. */
        NONE,
        /** Cached before and checked again; nothing going on. */
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        /** Playing from the cached copy. */
        PLAYING,
        /** Playing from the server. */
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** Absolute path of the cached copy, or "". */
    public String path = "";
    /** True while the copy at path can be played. */
    public boolean available;
    public CacheState state = CacheState.NONE;
    /** Playback progress kept for the track. */
    public int progress;

    /** An entry for a track the cache does not track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
