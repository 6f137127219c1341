package com.bradator.badbunnynewsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year of a file or URL track in the background. execute takes the
 * track's URL.
 */
class FileMetadataLoader extends TrackInfoLoader<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    FileMetadataLoader(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with a header map reads http URLs as well as local paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // An unreachable or unreadable source gives no metadata.
            TrackMetadata.release(retriever);
            return null;
        }

        return TrackMetadata.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
