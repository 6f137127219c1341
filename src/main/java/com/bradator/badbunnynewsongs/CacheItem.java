package com.bradator.badbunnynewsongs;

/**
 * One record of the audio cache: whether the track's file is in the cache (flagged), its last
 * status, the file name of its copy within the cache directory and the saved playback position.
 */
public class CacheItem {
    /**
     * Every state a cached track goes through: the download states and the player states that
     * the cache sync pass and the player record for it.
     */
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean flagged;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * File name relative to the cache directory (AudioCacheMap.getDirectory), or null before a
     * download was set up.
     */
    public String path;
    /**
     * Saved playback position in milliseconds.
     */
    public int progress;

    /**
     * A fresh record for a track the cache does not know. Each call gives a new object, so a
     * caller changing it cannot change what others get.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
