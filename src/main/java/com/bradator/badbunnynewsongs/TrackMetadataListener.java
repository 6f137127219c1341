package com.bradator.badbunnynewsongs;

/**
 * Receives the result of FileMetadataLoader or AssetAudioInfoLoader on the main thread; metadata
 * is null when nothing could be read.
 */
public interface TrackMetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
