/*
 * Drives the audio cache end to end through a local HTTP server and a Robolectric-hosted app. Menu
 * actions and direct AudioCacheService calls start download intents, and the tests run them.
 * Results are read back from the service, from the cache files on disk and from the broadcasts
 * caught by record(). Each downloading test first calls serve() on a data directory, and
 * stopServer() stops the server after every test so the next one can bind the same port. Some
 * tests take a started intent off the queue and run it later, to control what happens in between.
 */
package com.bradator.badbunnynewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bradator.badbunnynewsongs.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StreamHostServer;

/** The cache: download, save and load, cancel, remove, errors, updater; reset position; the cache sync pass. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The download only reaches the server started by serve() if this port equals
     * StreamHostServer.DEFAULT_PORT, and the file name must exist in the served directory for the
     * download to succeed.
     */
    private static final String REMOTE = "http://localhost:18081/remote_track.wav";
    private StreamHostServer server;

    /**
     * The server is kept in a field so stopServer() can stop it even when an assertion fails
     * midway.
     */
    private void serve(File dataDir) throws Exception {
        server = new StreamHostServer(StreamHostServer.DEFAULT_PORT, dataDir, 10).start();
    }

    @After
    public void stopServer() {
        // JUnit makes a new instance for each test, so a test that never calls serve() leaves the
        // field null.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void downloadThenPlayCachesTheTrackForTheNextStartAndRemoveDeletesIt() throws Exception {
        serve(new File("stubs/data"));
        // Every data source reports a 60000 ms duration with zero preparation delay, so the player
        // needs no real media to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TestApp host = new TestApp();
        Audio266829 activity = host.launch();
        // Registered before the menu action so QUEUED, the first status, is not missed.
        List<String> statuses = record("STATUS_CHANGE", "STATUS");
        // Judged by the assertions that follow, the row-2 context item of group 11 queues REMOTE,
        // downloads it and plays the saved file.
        activity.onContextItemSelected(host.contextItem(2, 11));
        host.settle();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        File file = new File(host.cacheService.getFilePath(REMOTE));
        // A byte-for-byte match with the served file shows that the whole body was written.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/remote_track.wav").toPath()), Files.readAllBytes(file.toPath()));
        // Played from the downloaded file, not streamed.
        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreamingNow());

        // The first activity is destroyed and a fresh TestApp is launched, to check that the
        // download is still known to a newly started app.
        host.controller.pause().stop().destroy();
        TestApp next = new TestApp();
        Audio266829 restarted = next.launch();
        assertTrue(next.cacheService.isDownloaded(REMOTE));
        // Asking again for a cached track leaves no download notification behind.
        assertTrue(next.cacheService.download(REMOTE, false, false, null));
        assertFalse(shadowOf(next.cacheService).isLastForegroundNotificationAttached());

        // The same row with group 19 is expected to delete the file and drop the downloaded mark.
        restarted.onContextItemSelected(next.contextItem(2, 19));
        next.settle();
        assertFalse(file.exists());
        assertFalse(next.cacheService.isDownloaded(REMOTE));
    }

    @Test
    public void cancelDownloadEndsCancelledWithoutAFile() throws Exception {
        serve(new File("stubs/data"));
        TestApp host = new TestApp();
        Audio266829 activity = host.launch();
        activity.onContextItemSelected(host.contextItem(2, 12));
        shadowOf(Looper.getMainLooper()).idle();
        // The download intent is taken from the started-services queue instead of being run, so
        // the cancel can be delivered first.
        Intent download = shadowOf(host.app).getNextStartedService();
        // Offered only while the download is queued or running.
        activity.onContextItemSelected(host.contextItem(2, 13));
        Intent cancel = shadowOf(host.app).getNextStartedService();
        // The system hands a CANCEL to onStartCommand at once, while the worker is busy.
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 2);
        host.run(download);
        host.settle();
        assertEquals(CacheStatus.CANCELLED, host.cacheService.getItem(REMOTE).status);
        assertFalse(new File(host.cacheService.getFilePath(REMOTE)).exists());
    }

    @Test
    public void anHtmlAnswerOrAServerErrorEndsInErrorWithAMessage() throws Exception {
        // The temp directory holds only page.html, so the first request is answered with an HTML
        // page and REMOTE, which is absent here, gets a 404.
        File data = Files.createTempDirectory("stub").toFile();
        Files.write(new File(data, "page.html").toPath(), "<html></html>".getBytes());
        serve(data);
        TestApp host = new TestApp();
        List<String> messages = record("ERROR", "ERROR_MESSAGE");
        host.cacheService.enqueueDownload("http://localhost:18081/page.html");
        // The two errors arrive in enqueue order: the HTML answer is rejected for its content
        // type, then REMOTE fails with 404 Not Found.
        host.cacheService.enqueueDownload(REMOTE);
        host.settle();
        assertEquals(Arrays.asList("Download failed: the server sent text/html instead of audio", "Download failed: 404 Not Found"), messages);
        assertEquals(CacheStatus.ERROR, host.cacheService.getItem(REMOTE).status);
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception {
        serve(new File("stubs/data"));
        TestApp host = new TestApp();
        AudioCacheService cache = host.cacheService;
        // other.dat is current only while the download is enqueued, and audio_cache.dat is current
        // again before the intent runs; the result still lands in other.dat, the file that was
        // current at enqueue time.
        cache.setCurrent("other.dat", false);
        host.settle();
        cache.enqueueDownload(REMOTE);
        Intent download = shadowOf(host.app).getNextStartedService();
        cache.setCurrent("audio_cache.dat", false);
        host.run(download);
        host.settle();
        assertFalse(cache.isTracked(REMOTE));
        AudioCacheMap other = AudioCacheMap.load(host.app.getFileStreamPath("other.dat"));
        assertTrue(other.isDownloaded(REMOTE));
        assertTrue(new File(other.getFilePath(REMOTE)).exists());
    }

    @Test
    public void syncPassClearsTheFlagOfAnEntryWhoseFileVanished() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestApp host = new TestApp();
        host.launch();
        AudioCacheService cache = host.cacheService;
        // kept.wav exists on disk and gone.wav is never created; both entries are flagged as
        // downloaded, so the pass has one entry to keep and one to clear.
        File kept = new File(cache.getCachedFilePath("kept.wav"));
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        cache.audioCache.setTempPath(REMOTE, "kept.wav");
        cache.setFlag(REMOTE, true);
        cache.audioCache.setTempPath("track_two.wav", "gone.wav");
        cache.setFlag("track_two.wav", true);
        // The user leaves the screen and comes back: the pass runs again.
        host.controller.pause().stop().restart().resume();
        host.settle();
        assertTrue(cache.isDownloaded(REMOTE));
        assertFalse(cache.isDownloaded("track_two.wav"));
    }

    /** Collects an extra of every AudioCache broadcast with the given name. */
    private static List<String> record(String name, String extra) {
        List<String> seen = new ArrayList<>();
        // The action is the AudioCache broadcast prefix plus the name, so ERROR listens for the
        // action ending in "broadcast.ERROR"; the extra key is built the same way under "extra.".
        IntentFilter filter = new IntentFilter("com.bradator.badbunnynewsongs.AudioCache.broadcast." + name);
        // An intent matches only if the filter holds every category the intent carries, so without
        // CATEGORY_DEFAULT the broadcasts sent with that category would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra("com.bradator.badbunnynewsongs.extra." + extra));
            }
        }, filter);
        // The receiver stays registered and keeps appending, so the returned list fills in as
        // broadcasts are delivered after this call.
        return seen;
    }
}
