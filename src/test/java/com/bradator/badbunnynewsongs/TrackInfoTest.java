/*
 * Tests the track info dialog opened from a row's context menu. Metadata and the stream status
 * come from shadows keyed by data source and from the local StreamHostServer. Each case opens the
 * dialog through showInfo, which settles the lookup and returns the newest dialog. The tests also
 * check that a cancelled lookup is dropped and that a failed lookup shows the item or a toast.
 * Last, they check that the dialog's fields and scroll position survive recreation, even when a
 * lookup is still running.
 */
package com.bradator.badbunnynewsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubserver.StreamHostServer;

/** Track info from the row context menu, and the info dialog's fields and scroll across recreation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The shadow retriever returns metadata only for a source equal to the one the app sets, here
     * the remote row's URL with no headers.
     */
    private static final DataSource REMOTE = DataSource.toDataSource("http://localhost:18081/remote_track.wav", new HashMap<String, String>());

    @Test
    public void trackInfoShowsFileAndAssetMetadataAndTheStreamStatus() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_YEAR, "2020");
        // TestApp is built after the remote metadata is added; the asset needs the app's assets,
        // so its metadata is added after.
        TestApp host = new TestApp();
        // Each openFd gives a new descriptor; the asset's offset in the apk names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("Audio266829/track_one.wav");
        // The source built from this descriptor names the same offset as the one the app opens, so
        // the album reaches the app's lookup.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), METADATA_KEY_ALBUM, "Asset Album");
        host.launch();

        // The live stream first: Robolectric prepares a managed dialog only when it creates it, and
        // showTrackInfo reuses the info dialog while the metadata listener creates it anew.
        Dialog info;
        // A maximum of 5 listeners; the open stream below counts as a listener while the dialog is
        // read.
        StreamHostServer server = new StreamHostServer(StreamHostServer.DEFAULT_PORT, new File("stubs/data"), 5).start();
        try (InputStream listener = new URL("http://localhost:18081/live").openStream()) {
            // Row 3 is the live stream, so its status fills the shoutcast field.
            info = showInfo(host, 3);
            assertShown(info, R.id.title_text, "Live Radio\n\nLive Radio - Morning Song");
            assertShown(info, R.id.shoutcast_text, "Online\nListeners: 1 of 1\nPeak listeners: 1\nMaximum listeners: 5\nBitrate: 16 kbit/s");
        } finally {
            server.stop();
        }
        // Row 2 is the remote file: the album was not set for it and it is not a stream, so those
        // fields are hidden.
        info = showInfo(host, 2);
        assertShown(info, R.id.title_text, "Remote Song");
        assertShown(info, R.id.artist_text, "Remote Artist");
        assertShown(info, R.id.year_text, "2020");
        assertShown(info, R.id.description_text, "A track downloaded from the server.");
        assertHidden(info, R.id.album_heading, R.id.album_line, R.id.album_text, R.id.shoutcast_text);

        // Row 0 is the asset, which only has an album.
        info = showInfo(host, 0);
        assertShown(info, R.id.album_text, "Asset Album");
        assertHidden(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.year_text);
    }

    @Test
    public void cancelDropsTheLookupAndFailedLookupsShowTheItemOrAToast() {
        TestApp host = new TestApp();
        Audio266829 activity = host.launch();
        List<Runnable> waiting = new ArrayList<>();
        // Queuing tasks instead of running them lets the dialog be cancelled before the lookup
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        activity.onContextItemSelected(host.contextItem(2, Audio266829.INDEX_TRACK_INFO));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        // The queued lookup runs only after the cancel, so its result arrives late and must not
        // show the dialog.
        waiting.forEach(Runnable::run);
        host.settle();
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);

        // Tasks run at once again for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset that cannot be opened.
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(0).url = "missing.wav";
        Dialog info = showInfo(host, 0);
        assertShown(info, R.id.title_text, "Morning Song");
        assertShown(info, R.id.description_text, "A short asset track.");
        assertHidden(info, R.id.artist_text, R.id.album_text, R.id.year_text);

        // No server answers: the progress dialog goes and a toast says why.
        activity.onContextItemSelected(host.contextItem(3, Audio266829.INDEX_TRACK_INFO));
        host.settle();
        assertNull(shadowOf(activity).getDialogById(Audio266829.DIALOG_GETTING_TRACK_INFO));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A failed lookup also clears the item the dialog was waiting for.
        assertNull(activity.pendingItem);
    }

    @Test
    public void infoFieldsAndScrollSurviveRecreation() {
        // Sixty lines make the album text tall enough for the scroll view to reach 300.
        String album = "A long album name\n".repeat(60);
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ALBUM, album);
        TestApp host = new TestApp();
        host.launch();
        showInfo(host, 2).findViewById(R.id.scrollview).scrollTo(0, 300);

        // After recreate the new activity holds the saved title, album and scroll offset.
        host.controller.recreate();
        Audio266829 activity = host.controller.get();
        assertTrue(activity.showingTrackInfo);
        assertEquals("Remote Song", activity.trackInfoTitle);
        assertEquals(album, activity.trackInfoAlbum);
        assertEquals(300, activity.trackInfoScrollY);

        // An asset track's lookup still running when the screen turns: the framework prepares the
        // restored progress dialog before the playlist has loaded.
        host.settle();
        // Tasks are dropped, so the lookup started below never finishes before the recreate.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        activity.onContextItemSelected(host.contextItem(0, Audio266829.INDEX_TRACK_INFO));
        host.controller.recreate();
        activity = host.controller.get();
        // This calls onPrepareDialog by hand with a new dialog, as the framework does when it
        // restores the progress dialog, before the playlist has loaded.
        activity.onPrepareDialog(Audio266829.DIALOG_GETTING_TRACK_INFO, new ProgressDialog(activity));
        host.settle();
        // Once settled, the restored lookup fills in row 0's title.
        assertEquals("Morning Song", activity.trackInfoTitle);
    }

    /**
     * Opens the info entry of a row's context menu, settles the lookup and returns the newest
     * dialog, which must be showing.
     */
    private static Dialog showInfo(TestApp host, int row) {
        host.controller.get().onContextItemSelected(host.contextItem(row, Audio266829.INDEX_TRACK_INFO));
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void assertShown(Dialog dialog, int id, String text) {
        TextView view = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Compares the whole text, so the line breaks in multi-line fields must match exactly.
        assertEquals(text, view.getText().toString());
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            // Hidden fields must be GONE, not just INVISIBLE.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }
}
