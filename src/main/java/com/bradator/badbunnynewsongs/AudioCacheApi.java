package com.bradator.badbunnynewsongs;

/**
 * What the audio cache offers its clients: the records of cached tracks, keyed by the track's URI,
 * and the download and delete of their files.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of a cached track.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus newStatus);
    }

    /**
     * True if the cache holds a record for fromUri.
     */
    boolean isTracked(String fromUri);

    /**
     * True if the file of fromUri is marked as in the cache.
     */
    boolean isDownloaded(String fromUri);

    void setFlag(String fromUri, boolean flag);

    /**
     * Full path of the cached copy of fromUri, or "" if it has none.
     */
    String getFilePath(String fromUri);

    /**
     * Stores the playback position of fromUri in milliseconds.
     */
    void setProgress(String fromUri, int progress);

    /**
     * Deletes the cached copy of fromUri. Returns false if nothing was started.
     */
    boolean delete(String fromUri);

    /**
     * Queues a download of fromUri into the cache. Returns false if nothing was started.
     */
    boolean enqueueDownload(String fromUri);
}
