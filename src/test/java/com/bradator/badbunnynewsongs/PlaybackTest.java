/*
 * Exercises playback from the activity's controls, options menu and row context menu against the
 * real AudioService, checking both the views on screen and the service's state. launch() makes
 * every source report a 5000 ms duration before the activity starts, so idling the main looper for
 * 5000 ms carries a track to its end. The helpers that act on the screen end with host.settle(),
 * so each assertion follows the posted work. idle() also advances the looper clock first, which
 * reaches timed behaviour such as blinking and track completion.
 */
package com.bradator.badbunnynewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

/** Every control plays the playlist through AudioService (tracks last 5 s). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private TestApp host;
    private AudioService service;
    private Audio266829 screen;

    @Before
    public void launch() {
        // Set before host.launch(), so even the first prepared track gets this duration, with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new TestApp();
        service = host.audioService;
        screen = host.launch();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tapRow(2);
        assertEquals("Remote Song", text(R.id.track_title));
        // The 5000 ms duration is shown as minutes and seconds, giving "0:05", and the seek bar's
        // maximum is the same 5000 ms.
        assertEquals("0:05", text(R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(5000, bar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_now_playing).getVisibility());
        // Row 2 is the remote track, so it is streamed rather than read from the cache.
        assertTrue(service.isStreamingNow());
        screen.onOptionsItemSelected(host.optionsMenu().findItem(R.id.share));
        // The share text is the title followed by the track's URL.
        assertEquals("Listening to Remote Song http://localhost:18081/remote_track.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pauseBlinksPlayResumesStopClears() {
        // With no row tapped, play starts Morning Song, which the next/prev test shows is the
        // track of row 0.
        click(R.id.play);
        assertEquals("Morning Song", text(R.id.track_title));
        // Playback runs for 2000 ms before the pause, so there is a position to compare on resume.
        idle(2000);
        click(R.id.pause);
        int pausedAt = service.getCurrentPosition();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // 500 ms into the pause the elapsed time is hidden, which is the blink of the paused
        // display; it is visible again once playback resumes.
        idle(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resume continues within 100 ms of the paused position instead of restarting.
        assertEquals(pausedAt, service.getCurrentPosition(), 100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.onOptionsItemSelected(host.optionsMenu().findItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void nextAndPrevGoThroughTheServiceElseTheLocalList() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Evening Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Song", text(R.id.track_title));
        Playlist other = new Playlist();
        // A playlist with another key makes the service hold a list that differs from the
        // screen's.
        other.playlistKey = "Other/list";
        service.setPlaylist(other);
        click(R.id.next);
        // Next is then taken by the screen's own list: the now-playing mark moves to row 1 while
        // the service still reports Morning Song.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals("Morning Song", service.getTrackTitle());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true stands for a drag by the user, and the service is asked to seek to 3000
        // ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals(3000, service.getCurrentPosition());
        idle(1000);
        // 1000 ms later the bar has followed playback from 3000 to about 4000, within 100.
        assertEquals(4000, bar.getProgress(), 100);
    }

    @Test
    public void shuffleIsStoredAndOrdersWhatFollows() {
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        // shuffleOrder holds row indexes in play order, so starting at order.get(0) and letting
        // its 5000 ms run out must land on order.get(1); for example, the order [2, 0, 3, 1] goes
        // from row 2 to row 0.
        List<Integer> order = service.getCurrentPlaylist().shuffleOrder;
        tapRow(order.get(0));
        idle(5000);
        assertEquals((int) order.get(1), service.getCurrentPlaylist().getCurrentIndex());
        // Turning shuffle off from the menu changes the service's mode and the stored value
        // together.
        screen.onOptionsItemSelected(host.optionsMenu().findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getServiceShuffleMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatModesDecideWhatFollowsACompletedTrack() {
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        // The indicator's drawable is checked through the resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tapRow(3);
        // In ONE_TRACK mode the finished Live Radio track starts again instead of moving on.
        idle(5000);
        assertTrue(service.isPlaying());
        assertEquals("Live Radio", service.getTrackTitle());
        // A second click moves to the next repeat mode, in which the end of row 3, the last of the
        // four rows, wraps to Morning Song at row 0.
        click(R.id.indicator_repeat);
        idle(5000);
        assertEquals("Morning Song", service.getTrackTitle());
        screen.onOptionsItemSelected(host.optionsMenu().findItem(R.id.repeat_mode_off));
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        tapRow(3);
        idle(5000);
        // With repeat off, the end of the last row stops the player and clears the title.
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void rowMenuPlaysPausesStopsAndResetsThePosition() {
        // The groups are checked by their effects: 14 plays row 1, 16 pauses it, 17 stores the
        // paused position as the cache item's progress, and 18 resets both the player and the
        // stored progress to 0.
        rowMenu(1, 14);
        assertTrue(service.isPlaying());
        idle(2000);
        rowMenu(1, 16);
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        rowMenu(1, 17);
        assertEquals(pausedAt, host.cacheService.getItem("track_two.wav").progress);
        // Playing again after group 17 starts near the stored position, within 100 ms.
        rowMenu(1, 14);
        assertEquals(pausedAt, service.getCurrentPosition(), 100);
        rowMenu(1, 18);
        assertEquals(0, service.getCurrentPosition(), 100);
        assertEquals(0, host.cacheService.getItem("track_two.wav").progress);
    }

    /** The current track is stored by savePlaybackState and still marked after recreation. */
    @Test
    public void currentTrackSurvivesRecreation() {
        tapRow(2);
        host.controller.recreate();
        host.settle();
        screen = host.controller.get();
        // getPreferences(0) is the activity's private preferences, which hold the row index 2 and
        // the state name Playing.
        assertEquals(2, screen.getPreferences(0).getInt("currentTrack", -1));
        assertEquals("Playing", screen.getPreferences(0).getString("playerState", ""));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals("Remote Song", text(R.id.track_title));
    }

    /** The download-and-play intent names a playlist the service may not hold: it loads it first. */
    @Test
    public void playOfAPlaylistNotHeldLoadsItThenPlays() {
        Playlist other = new Playlist();
        other.playlistKey = "Other/list";
        // The service is first given a different playlist, so the play intent's PLAYLIST_ID is not
        // the one it holds.
        service.setPlaylist(other);
        Intent load = Audio266829_PlaylistManager.createLoadIntent(host.app, "Audio266829_playlist.json");
        // The PendingIntent wraps the manager's load of Audio266829_playlist.json, the service's
        // way to get the named playlist; index 1 of that playlist is Evening Song.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.bradator.badbunnynewsongs.extra.TRACK_INDEX", 1)
                .putExtra("com.bradator.badbunnynewsongs.extra.PLAYLIST_ID", "Audio266829/playlist_749461_679314_266829")
                .putExtra("com.bradator.badbunnynewsongs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Evening Song", service.getTrackTitle());
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.settle();
    }

    private View row(int index) {
        // A ViewHolder exists only for positions the RecyclerView has laid out, so index must be a
        // row that is on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private void rowMenu(int index, int group) {
        screen.onContextItemSelected(host.contextItem(index, group));
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void idle(long millis) {
        // idleFor advances the looper clock by millis and runs whatever became due, which reaches
        // track completion and blinking without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // The shuffle and repeat settings are read from this named preferences file; mode 0 is
        // MODE_PRIVATE.
        return screen.getSharedPreferences("com.bradator.badbunnynewsongs.AudioActivity", 0);
    }
}
