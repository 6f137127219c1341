package com.bradator.badbunnynewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset track in the background through its file descriptor,
 * which is closed afterwards. The asset must be stored uncompressed so that openFd can give it.
 */
class AssetAudioInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    AssetAudioInfoLoader(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the apk, so offset and length select it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            TrackMetadata.release(retriever);
            return null;
        } finally {
            // The retriever holds its own copy of the descriptor once setDataSource returns.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return TrackMetadata.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
