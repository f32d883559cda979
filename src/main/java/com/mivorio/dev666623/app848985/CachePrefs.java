package com.mivorio.dev666623.app848985;

import android.os.Environment;

/**
 * Whether the offline cache can be used now. Its files are on the shared storage
 * ({@link AudioCacheMap#getCacheDir()}), so that decides: cached copies can be played while the
 * storage can be read, and new downloads run while it can be written.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    /** True while the cached copies can be read. */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True while tracks can be downloaded into the cache (queued ones included). */
    public static boolean isAutoDownloadEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
