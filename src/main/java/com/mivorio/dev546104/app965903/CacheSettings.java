package com.mivorio.dev546104.app965903;

import android.os.Environment;

/**
 * Settings of the audio download cache. The app offers no screen to change them, so the cache and
 * the resuming of queued downloads are always on.
 */
public final class CacheSettings {
    /**
     * Downloaded files are kept on external storage, so it must be mounted.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
