package com.bradator.badbunnynewsongs;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of a track as read by MediaMetadataRetriever. A field that could not be
 * read is "", so the info dialog hides its row.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    private TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the fields from a retriever whose data source is already set, then releases it.
     * Gives null when none of the three could be read.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if ((artist == null) && (album == null) && (year == null)) {
                return null;
            }

            return new TrackMetadata(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
        } finally {
            release(retriever);
        }
    }

    /**
     * release() declares IOException from API 29 on; a failed release only loses the native
     * resources early.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
