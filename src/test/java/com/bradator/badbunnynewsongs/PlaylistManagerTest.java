/*
 * Checks how Audio266829_PlaylistManager obtains the playlist and announces each step by local
 * broadcast. On launch it either loads the saved JSON file or, when the file is missing or stale,
 * expands the playlist and saves it. listen() turns the broadcasts into short strings such as
 * "PLAYLIST_NOT_LOADED:NOT_FOUND", so whole sequences can be compared, and readStatus() gives the
 * status the manager stored last. Each test calls listen() at the point from which broadcasts
 * should count.
 */
package com.bradator.badbunnynewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's path on opening, the refresh, and the manager's intents and stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action tested is this prefix followed by "broadcast." or "action." and a name.
     */
    private static final String PREFIX = "com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.";
    private final List<String> broadcasts = new ArrayList<>();
    private TestApp host;

    @Before
    public void setUp() {
        host = new TestApp();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        for (String action : new String[] {"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.STATUS");
                // PREFIX.length() + 10 skips the prefix and the ten characters of "broadcast.", so
                // PREFIX + "broadcast.ERROR" with the status ERROR_LOADING is recorded as
                // "ERROR:ERROR_LOADING"; a broadcast with no status keeps just its name.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    private int rows() {
        // The row count of the screen's list, which is four for the expanded playlist.
        return ((RecyclerView) host.controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private File playlistFile() {
        return host.app.getFileStreamPath("Audio266829_playlist.json");
    }

    @Test
    public void firstLaunchExpandsAndSavesThenTheNextLaunchLoadsTheFile() throws Exception {
        listen();
        host.launch();
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(4, rows());
        // Entry 2 of the saved file is Remote Song, matching the order on screen.
        assertEquals("Remote Song", new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8))
                .getJSONArray("tracks").getJSONObject(2).getString("title"));
        host.controller.pause().stop().destroy();
        host.settle();

        broadcasts.clear();
        // Clearing the held playlist makes the second launch go to the file instead of reusing the
        // playlist already in memory.
        Audio266829_PlaylistManager.setCurrentPlaylist(null);
        host.launch();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(4, rows());
        // The stored status stays SAVED after a load from the file.
        assertEquals(PlaylistLoadStatus.SAVED, Audio266829_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aFileOlderThanADayIsStaleAndExpandedAgain() throws Exception {
        host.launch();
        host.controller.pause().stop().destroy();
        host.settle();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        // 25 h back is 90,000,000 ms, past the one-day limit, so the next launch reports STALE and
        // expands again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        // Registered after the first launch, so only the second launch's broadcasts are listed.
        listen();
        host.launch();
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        // The rewritten file carries a fresh timestamp from within the last minute.
        assertTrue(new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8))
                .getLong("timestamp") > System.currentTimeMillis() - 60000);
    }

    @Test
    public void refreshExpandsWithProgressOnTheMenuItem() {
        Audio266829 activity = host.launch();
        listen();
        MenuItem refresh = host.optionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item shows an action view as progress; settle() lets
        // the refresh finish and remove it.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        // A refresh makes no load attempt, so no PLAYLIST_NOT_LOADED comes first.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(PlaylistLoadStatus.SAVED, Audio266829_PlaylistManager.readStatus(activity));
        assertEquals(4, rows());
    }

    @Test
    public void loadWithoutAFileNameIsAnErrorAndCancelEndsALoad() {
        listen();
        // A LOAD intent without a file name extra fails with ERROR_LOADING.
        Intent load = new Intent(PREFIX + "action.LOAD", null, host.app, Audio266829_PlaylistManager.class);
        host.run(load);
        host.settle();
        assertEquals("[ERROR:ERROR_LOADING]", broadcasts.toString());
        assertEquals(PlaylistLoadStatus.ERROR_LOADING, Audio266829_PlaylistManager.readStatus(host.app));

        broadcasts.clear();
        IntentServiceController<Audio266829_PlaylistManager> manager = Robolectric.buildIntentService(
                Audio266829_PlaylistManager.class, Audio266829_PlaylistManager.createLoadIntent(host.app, "Audio266829_playlist.json")).create();
        // The CANCEL goes to onStartCommand of a service built on a load intent before
        // handleIntent processes that load, so the load ends as CANCELLED_LOADING.
        manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio266829_PlaylistManager.class), 0, 1);
        manager.handleIntent();
        host.settle();
        assertEquals("[ERROR:CANCELLED_LOADING]", broadcasts.toString());
        assertEquals(PlaylistLoadStatus.CANCELLED_LOADING, Audio266829_PlaylistManager.readStatus(host.app));
    }
}
