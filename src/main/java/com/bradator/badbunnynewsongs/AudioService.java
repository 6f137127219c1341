package com.bradator.badbunnynewsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist (its queue) through MediaPlayer: an asset track from the
 * playlist's folder, a track the cache holds from its downloaded file, any other track from its
 * URL. Clients bind it through LocalServiceBinder and drive it with the PLAY, PAUSE, STOP, PREV
 * and NEXT intents; it reports through local broadcasts and keeps each track's playback position
 * in the cache of AudioCacheService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** Preparing also covers waiting for a playlist that the playlist manager is loading. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.bradator.badbunnynewsongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.bradator.badbunnynewsongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.bradator.badbunnynewsongs.audio.action.STOP";
    private static final String ACTION_PREV = "com.bradator.badbunnynewsongs.audio.action.PREV";
    private static final String ACTION_NEXT = "com.bradator.badbunnynewsongs.audio.action.NEXT";

    /**
     * The running instance; the playlist manager's worker thread reaches it through
     * onPlaylistLoaded and onPlaylistExpanded.
     */
    private static volatile AudioService instance;

    /** The track a PLAY without a valid track index starts from when the queue has no current track. */
    public int startIndex;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService cacheService;
    private Playlist queue;
    /** The track the player holds; null while nothing is prepared or playing. */
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    /** Whether the track being prepared starts playing once ready; otherwise it waits paused. */
    private boolean playOnPrepare;
    /** True while the track in hand is read from its URL rather than an asset or cached file. */
    private boolean streaming;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    /** A PLAY for a playlist the service does not hold waits here until the manager loads it. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver loadFailedReceiver;

    /** Robolectric and a missing cache service hand a null binder; the cache is then left out. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (binder == null) ? null : (AudioCacheService) ((LocalServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Called by the playlist manager (on its worker thread) once it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist manager (on its worker thread) once it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.receivePlaylist(playlist);
                }
            });
        }
    }

    /**
     * Plays a playlist the service waits for; otherwise replaces a queue that is the same
     * playlist. A playlist without tracks (the manager hands over the one it expanded from,
     * which may be empty) has nothing to offer and is ignored.
     */
    private void receivePlaylist(Playlist playlist) {
        if (playlist.size() == 0) return;
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(playlist.playlistId)) {
            int index = pendingIndex;
            clearPending();
            adoptQueue(playlist);
            play(index);
        } else if ((queue != null) && (queue != playlist) && queue.isSameAs(playlist)) {
            adoptQueue(playlist);
        }
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist getCurrentPlaylist() {
        return queue;
    }

    /**
     * Hands the service its queue; the track in hand, if any, keeps playing until a PLAY, PREV or
     * NEXT picks a track of the new queue.
     */
    public void setPlaylist(Playlist playlist) {
        adoptQueue(playlist);
    }

    public void setPlayOnPrepare(boolean playOnPrepare) {
        this.playOnPrepare = playOnPrepare;
    }

    public Playlist.RepeatMode getServiceRepeatMode() {
        return (queue != null) ? queue.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getServiceShuffleMode() {
        return (queue != null) ? queue.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Decides what follows when a track completes. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (queue != null) {
            queue.repeatMode = mode;
        }
    }

    /** The track in hand, else the queue's current track. */
    public AudioItem getCurrentItem() {
        if (currentItem != null) return currentItem;
        return (queue != null) ? queue.getCurrentItem() : null;
    }

    /** In milliseconds; -1 while no track is prepared. */
    public int getCurrentPosition() {
        return ((player != null) && prepared) ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 while no track is prepared. */
    public int getDuration() {
        return ((player != null) && prepared) ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean hasTrack() {
        return (currentItem != null) && (state != PlayerState.Stopped);
    }

    /** The title of the track in hand (its URL when it has none), or of a track waiting for its playlist. */
    public String getTrackTitle() {
        if (currentItem != null) {
            return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.url;
        }
        return (pendingTitle != null) ? pendingTitle : "";
    }

    /** Seeks the prepared track and keeps the new position in the cache. */
    public void seekTo(int position) {
        if ((player != null) && prepared) {
            player.seekTo(position);
            saveProgress(position);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra("com.bradator.badbunnynewsongs.extra.SEEK_POSITION", position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /** True while the track in hand is read from its URL. */
    public boolean isStreamingNow() {
        return hasTrack() && streaming;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        bindService(new Intent("com.bradator.badbunnynewsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        playerType = intent.getIntExtra("com.bradator.badbunnynewsongs.extra.PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPending();
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if ((queue != null) && (queue.size() > 0)) {
                queue.moveToPrevious();
                prepareTrack(queue.getCurrentIndex(), true);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((queue != null) && (queue.size() > 0)) {
                queue.advance(Playlist.AdvanceReason.MANUAL);
                prepareTrack(queue.getCurrentIndex(), true);
            }
        }
        // The START action (com.bradator.badbunnynewsongs.audio.action.START) only brings the
        // service up for binding.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        clearPending();
        saveProgress();
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A PLAY naming a playlist the service does not hold sends that playlist's load intent and
     * waits; the manager then hands the playlist over through onPlaylistLoaded.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra("com.bradator.badbunnynewsongs.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra("com.bradator.badbunnynewsongs.extra.PLAYLIST_LOAD_INTENT");
        if ((playlistId != null) && (loadIntent != null) && ((queue == null) || !playlistId.equals(queue.playlistId))) {
            saveProgress();
            releasePlayer();
            currentItem = null;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.TITLE");
            listenForLoadFailure(intent.getStringExtra("com.bradator.badbunnynewsongs.extra.PLAYLIST_MANAGER_PREFIX"));
            broadcastNowPlaying(getTrackTitle());
            setState(PlayerState.Preparing);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                String title = pendingTitle;
                clearPending();
                fail(title);
            }
            return;
        }

        play(index);
    }

    /** Resumes or keeps the track in hand when it is the one asked for; otherwise prepares it. */
    private void play(int index) {
        if (queue == null) return;
        if (!queue.isValidIndex(index)) {
            index = queue.isValidIndex(queue.getCurrentIndex()) ? queue.getCurrentIndex() : startIndex;
        }
        if (!queue.isValidIndex(index)) return;
        if ((player != null) && (index == queue.getCurrentIndex()) && AudioItem.isSameTrack(currentItem, queue.getItem(index))) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            } else if (state == PlayerState.Preparing) {
                playOnPrepare = true;
            }
            return;
        }

        prepareTrack(index, true);
    }

    /** A pause while preparing leaves the track paused once it is ready. */
    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            saveProgress();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            playOnPrepare = false;
        }
    }

    /**
     * Makes the track at index of the queue current and prepares it for playing; a track picked
     * here also ends any wait for a playlist.
     */
    private void prepareTrack(int index, boolean play) {
        clearPending();
        saveProgress();
        releasePlayer();
        queue.setCurrentIndex(index);
        currentItem = queue.getItem(index);
        playOnPrepare = play;
        streaming = false;
        Intent changed = broadcastIntent("TRACK_CHANGED");
        changed.putExtra("com.bradator.badbunnynewsongs.extra.TRACK_INDEX", index);
        localBroadcastManager.sendBroadcast(changed);
        broadcastNowPlaying(getTrackTitle());
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String url = currentItem.url;
            if ((cacheService != null) && cacheService.isDownloaded(url)) {
                player.setDataSource(cacheService.getFilePath(url));
            } else if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(queue.folderPath + "/" + url);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(url);
                streaming = true;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getTrackTitle());
        }
    }

    /** Starts the prepared track from the position the cache keeps for it (a live stream from its live edge). */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        prepared = true;
        int position = currentItem.source.isLiveStream() ? 0 : savedProgress(currentItem.url);
        if ((position > 0) && (position < player.getDuration())) {
            player.seekTo(position);
        }
        if (playOnPrepare) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /**
     * A finished track starts at 0 next time. What follows is the playlist's rule: the same track
     * under repeat one, the first after the last under repeat all, else the end stops playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        releasePlayer();
        if (cacheService != null) {
            cacheService.setProgress(currentItem.url, 0);
        }
        if ((queue != null) && queue.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepareTrack(queue.getCurrentIndex(), true);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getTrackTitle());
        }
        return true;
    }

    /** Drops the track in hand and reports Stopped with an empty now-playing text. */
    private void stopPlayback() {
        saveProgress();
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        broadcastNowPlaying("");
    }

    /** Stopped is reported before the error, whose message the screen then shows. */
    private void fail(String title) {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra("com.bradator.badbunnynewsongs.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Keeps the position of the track in hand; a live stream has none. */
    private void saveProgress() {
        if ((player != null) && prepared) {
            saveProgress(player.getCurrentPosition());
        }
    }

    private void saveProgress(int position) {
        if ((cacheService != null) && (currentItem != null) && !currentItem.source.isLiveStream()) {
            cacheService.setProgress(currentItem.url, position);
        }
    }

    private int savedProgress(String url) {
        return (cacheService != null) ? cacheService.getItem(url).progress : 0;
    }

    /** Takes playlist as the queue, pointing it at the track in hand when it holds that track. */
    private void adoptQueue(Playlist playlist) {
        queue = playlist;
        if (playlist == null) return;
        if ((currentItem != null) && !AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            for (int i = 0; i < playlist.size(); i++) {
                if (AudioItem.isSameTrack(currentItem, playlist.getItem(i))) {
                    playlist.setCurrentIndex(i);
                    break;
                }
            }
        }
        playlist.playerState = state;
    }

    /**
     * While waiting for a playlist, the manager (found by its action prefix) reporting that it
     * could not load one ends the wait.
     */
    private void listenForLoadFailure(String prefix) {
        if ((prefix == null) || (loadFailedReceiver != null)) return;
        IntentFilter filter = new IntentFilter(prefix + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.STATUS");
                if (intent.getAction().endsWith("ERROR") && !PlaylistLoadStatus.ERROR_LOADING.name().equals(status)
                        && !PlaylistLoadStatus.CANCELLED_LOADING.name().equals(status)) {
                    return;
                }
                String title = pendingTitle;
                clearPending();
                fail(title);
            }
        };
        localBroadcastManager.registerReceiver(loadFailedReceiver, filter);
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        pendingTitle = null;
        if (loadFailedReceiver != null) {
            localBroadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (queue != null) {
            queue.playerState = newState;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra("com.bradator.badbunnynewsongs.extra.STATE", newState.name());
        intent.putExtra("com.bradator.badbunnynewsongs.extra.PLAYER_TYPE", playerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.bradator.badbunnynewsongs.extra.NOW_PLAYING_TEXT", text);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** The receivers' filters add category DEFAULT, so every broadcast carries it. */
    private static Intent broadcastIntent(String name) {
        Intent intent = new Intent("com.bradator.badbunnynewsongs.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
