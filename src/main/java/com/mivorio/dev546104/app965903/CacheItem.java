package com.mivorio.dev546104.app965903;

import java.io.Serializable;

/**
 * One record of the audio download cache. AudioCacheMap keeps it under the item's source URI.
 */
public class CacheItem implements Serializable {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The record's key, the source URI: AudioCacheService looks the local path up by it.
     */
    public String filename = "";
    public CacheState state = CacheState.NONE;
    /**
     * Set through setItemComplete when the file is fully downloaded.
     */
    public boolean pinned;
    String path = "";
    /**
     * Saved playback position.
     */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
