/*
 * Drives a screen that lists one playlist's tracks and mirrors the bound audio playback service in
 * a bottom control bar with a seek bar, times, play/pause, previous/next, shuffle and repeat. The
 * playlist is either built at once from string-array resources or, when expandable, loaded,
 * expanded and saved by a separate playlist manager service that reports back to
 * PlaylistManagerReceiver by local broadcast. Once both the playlist and the cache service are
 * present, PlaylistCacheSyncTask checks every track's cache entry against storage and the playing
 * item, and the list is redrawn if anything changed. Service bindings and broadcast receivers are
 * set up in onStart and torn down in onStop, so each service field can be null or stale outside
 * that window and every use checks it first. Track context-menu entries set a sound (through
 * write-settings and storage permission steps), share, download to cache, look up track info and
 * send playback commands.
 */
package com.bradator.badbunnynewsongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio266829 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Dialog ids for the managed dialogs built in onCreateDialog: 2 is the finished track info
     * dialog and 3 is the indeterminate progress dialog shown while the info is looked up.
     * onPrepareDialog starts the lookup whenever dialog 3 is shown, and showTrackInfo swaps 3 for
     * 2.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group id of the Track info entry. It differs from the group ids 1 to 4 and 11
     * to 19 that onContextItemSelected uses to pick the other actions.
     */
    protected static final int INDEX_TRACK_INFO = 6;
    private static boolean initialized;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached, passing the style name "material".
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker;

    static {
        initialized = true;
        reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    }

    /**
     * Last swatch color from onToolbarSwatchReady, applied as the background of the bottom control
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi compares it with the no_track string to decide whether the service's title
     * may replace it, and it is saved as StatusText so a recreated screen shows the same title.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection. onStop unbinds but leaves this set, and onDestroy
     * clears it, so code that runs between those two still sees the old service object.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * Set from the binder in cacheConnection. The sync task, the cache menu entries and
     * cachedFileExists use it directly while it is bound, and otherwise send intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null from the start of a sync pass until onStop cancels it, so startCacheSync starts at
     * most one pass per start of the screen, even if both the cache connection and a playlist
     * refresh ask for one.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is reset to 0 for new content,
     * read from the live view on save, restored from the bundle, and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. They live in fields so onPrepareDialog can fill a
     * dialog rebuilt after recreation; each is written to and read from the instance state under
     * its own key, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. While it is non-null the request is written to the
     * instance state, and a recreated screen restarts the lookup when the restored progress dialog
     * is prepared. clearTrackInfoState sets it to null.
     */
    AudioItem pendingItem;
    /**
     * Lookup currently running, if any. The progress dialog's cancel listener and onDestroy cancel
     * it, and clearTrackInfoState drops the reference.
     */
    TrackInfoLoader infoTask;
    /**
     * Url compared by isNewTrackHtml with a live stream's url; when the two match, onPrepareDialog
     * shows the info dialog without starting a new lookup. It is volatile so a write made on
     * another thread is seen by the main thread, and it is saved across recreation.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the playlist goes through the playlist manager service instead of being built from
     * resources. It makes onStop save the playlist and onRestart reload or re-expand it, and it is
     * kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the player service are available.
     * The connection callback and refreshPlaylistAdapter each check it and clear it after trying.
     */
    private boolean autoPlayPending;
    private boolean retainingForConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null before the menu exists and when the menu drops
     * the refresh action; start and stop of the refresh spinner work through its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh spinner should show. When the menu item does not exist yet,
     * startRefreshAnimation leaves this true so onCreateOptionsMenu can show the spinner later. It
     * is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen lists. It can be the very object the service plays: the connection
     * callback adopts the service's queue when both are the same playlist, and the playlist
     * receivers replace it with the manager's result.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate, or -1 when not
     * listed. The share fallbacks pass it to StationNames.
     */
    int activityIndex = -1;
    /**
     * Sound request kept while the permission steps run: the request type (1 ringtone, 2
     * notification, 3 alarm) and the track index. Both are -1 when nothing is pending, and every
     * path that ends or abandons the request resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Player type read from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls. applyThemeColors replaces them with the swatch or theme
     * colors, and the shuffle and repeat indicators choose between them by mode.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceBindRequested is set before each
     * bindService so that onStart and playTrack do not bind a second time while the first bind is
     * still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu entries and the share action. onCreateTrackContextMenu,
     * onContextItemSelected and onCreateOptionsMenu each check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinking current-time label. Each blink run flips it after applying it.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, the main thread, so runnables posted to it
     * from lookup results run where views may be changed.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index the launch intent asked to play (extra AutoPlayTrack), or -1. It is consumed
     * once, either when the service connects or in refreshPlaylistAdapter, whichever finds both
     * the playlist and the service first.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the local binder's reference. The checks below treat a null
            // result as no service.
            audioService = (AudioService) ((LocalServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The bar is redrawn before any queue sync so that it shows what the service is doing
            // right away, even for another playlist.
            refreshPlaybackUi();
            // A service paused on this playlist gets the blinking time, the same cue the Paused
            // broadcast gives.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            // Brings screen and service together. If the service already holds a non-empty queue
            // that is the same playlist, the screen adopts the service's object, so the current
            // index and shuffle order are shared and the adapter is pointed at it. A different
            // non-empty queue is left as it is. A missing or empty queue receives this playlist,
            // with play-on-prepare off so nothing starts playing yet.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceQueue = audioService.getCurrentPlaylist();
                if ((serviceQueue != null) && (serviceQueue.size() != 0)) {
                    if (playlist.isSameAs(serviceQueue)) {
                        playlist = serviceQueue;
                        audioService.startIndex = 0;
                        audioService.setPlayOnPrepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnPrepare(false);
                }

                // A pending launch index wins over the play-first request. Both are cleared here
                // so refreshPlaylistAdapter does not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored modes, not the service, because the stored
            // preferences are what getShuffleMode and getRepeatMode return.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared file audio_cache.dat. If it currently holds
            // another file with a name, that file is saved and its in-memory entry dropped through
            // putCache with null before the switch; a current file without a name is replaced with
            // the flag true; a service with no cache loaded switches with the flag false.
            cacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            String primaryFilename = "audio_cache.dat";
            if (primaryFilename.length() > 0) {
                if (cacheService.audioCache != null) {
                    if (!primaryFilename.equals(cacheService.currentFileName)) {
                        if ((cacheService.currentFileName == null) || (cacheService.currentFileName.length() <= 0)) {
                            cacheService.setCurrent(primaryFilename, true);
                        } else {
                            cacheService.save(cacheService.currentFileName);
                            AudioCacheService.putCache(cacheService.currentFileName, null);
                            cacheService.setCurrent(primaryFilename, false);
                        }
                    }
                } else {
                    cacheService.setCurrent(primaryFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            String activityFilename = "Audio266829_cache.dat";
            // The merge runs as a separate AudioCacheLoader service started from the cache
            // service's context. It is sent only when the file is not reported missing and is not
            // already the current file, so merging the shared file into itself cannot happen.
            if ((activityFilename.length() > 0) && (!AudioCacheService.isNotFound(cacheService, activityFilename))
                    && (!activityFilename.equals(cacheService.currentFileName))) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.bradator.badbunnynewsongs.extra.FILENAME", activityFilename);
                intent.putExtra("com.bradator.badbunnynewsongs.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The cache service is ready now. If the playlist is not there yet, startCacheSync
            // does nothing and refreshPlaylistAdapter starts the pass later.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The load task belongs to the old connection, so it is forgotten along with it.
            cacheLoadTask = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible. startBlinking schedules
     * it on the controller's handler, and stopBlinking removes it and makes the label visible
     * again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: the position goes to the seek bar and the
     * time label, and the runnable reposts itself only while isPlaying is true, so the loop ends
     * on its own after a pause or stop. Example: a position of 75000 is shown by
     * TimeFormatter.formatTime, and -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // onStop sets seekBar to null, which also ends a poll loop that is still scheduled.
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the "listening to" share text. Example: title T, artist A, no album, year Y gives "T
     * (A, Y)"; with album B as well it gives "T (A, B, Y)"; a stream item then gets a space and
     * its url added. With no title the url alone is used, and with neither, or a null item, the
     * resource is filled with an empty string.
     */
    private String formatListeningText(AudioItem item) {
        String suffix = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Stream items also carry their url so the receiver of the share can open the
                // stream.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.url;
                }

                suffix = title;
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    suffix = item.url;
                }
            }
        }

        return getString(R.string.listening_to, suffix);
    }

    /**
     * Storage step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. When it is not granted,
     * a rationale dialog is shown first if the system asks for one, and then the system permission
     * request runs with the same code 1 to 3; onRequestPermissionsResult finishes the job with
     * pendingRingtoneIndex. When it is granted already, the sound is set at once and the pending
     * pair is cleared.
     */
    private void requestStoragePermissionAndSet(int requestType, int itemIndex) {
        permissionRequestCode = requestType;
        pendingRingtoneIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // OK starts the system request and Cancel drops the pending pair. The dialog's own
                // cancel, by back press or an outside touch, goes to the cancel listener and also
                // drops the pair.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still equals requestType here, so
                                // onRequestPermissionsResult sees code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio266829.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, permissionRequestCode);
                                return;

                            // Any other button value also abandons the request.
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
                return;
            }

            // No rationale needed: the request goes straight to the system, and the pending pair
            // stays set for the result callback.
            ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestType);
            return;
        }

        // Request types 1, 2 and 3 map to ringtone, notification and alarm sounds.
        switch (requestType) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request is complete, so the pair is reset for the next one.
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist. ageLimit
     * travels as the maximum age in milliseconds: onCreate passes one day (86400000) normally and
     * 0 when restoring track-info state, and onRestart passes one day. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long ageLimit) {
        Intent intent = new Intent("com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.action.LOAD", null, this, Audio266829_PlaylistManager.class);
        intent.putExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.FILENAME", "Audio266829_playlist.json");
        intent.putExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream. A resolved source puts its details under the title
     * after a blank line, and the listener block gets five lines: online or offline, current and
     * total listeners, peak, maximum and bitrate. A null or unresolved source leaves only the
     * title and an empty block. Artist, album and year are always cleared so values from an
     * earlier lookup do not show.
     */
    private void setTrackInfoFromSource(AudioItem item, ResolvedSource source) {
        String listenerInfo;
        // Compares by reference with the object returned by ResolvedSource.unresolved().
        if ((source != null) && (source != ResolvedSource.unresolved())) {
            // The platform line separator joins the lines, so the dialog's text views break lines
            // where intended.
            String lineSeparator = System.getProperty("line.separator");
            if (source.getDetails().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + source.getDetails();
            else
                trackInfoTitle = item.title;
            listenerInfo = getString(source.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, source.currentListeners, source.totalListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, source.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, source.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, source.bitrate);
        } else {
            trackInfoTitle = item.title;
            listenerInfo = "";
        }

        trackInfoShoutcast = listenerInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * infoTask and pendingItem are cleared first, so the request counts as finished and is no
     * longer saved with the instance state. The dialog work is posted to the
     * handler created with the activity, so it runs on that thread.
     */
    void showTrackInfo(final AudioItem item, final ResolvedSource source) {
        clearTrackInfoState();
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing rather than dismissing the progress dialog means it is no longer
                // managed, so it is not restored after recreation and the next request builds it
                // anew.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                setTrackInfoFromSource(item, source);
                // The new content starts at the top; onPrepareDialog scrolls to this value after
                // layout.
                trackInfoScrollY = 0;
                // Set before showDialog, because onPrepareDialog fills the view only while this
                // flag is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Forgets the running lookup and its item, so a late result finds nothing to show.
     */
    void clearTrackInfoState() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Drops the cached info dialog, so the next showDialog builds it anew.
     */
    void refreshTrackInfoState() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Paints the shuffle indicator for a mode. SEQUENTIAL resets the icon and uses the secondary
     * tint; SHUFFLE keeps the icon and uses the primary tint; any other value gets the plain icon
     * with the secondary tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's queue, which may be a
     * different object. Switching to shuffle first builds the screen's order and then gives the
     * service queue either a copy of it or its own shuffle. The mode is stored under
     * PLAYLIST_MODE, where getShuffleMode reads it, and the optional message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceQueue;
        if (audioService != null) {
            serviceQueue = audioService.getCurrentPlaylist();
        } else {
            serviceQueue = null;
        }

        if (serviceQueue != null) {
            serviceQueue.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                // Reuse the activity's shuffle order so both lists play in the same order.
                if ((playlist != null) && (playlist.shuffleOrder != null) && ((serviceQueue.tracks == null) || (serviceQueue.tracks.size() == 0)
                        || (playlist.shuffleOrder.size() == serviceQueue.tracks.size()))) {
                    serviceQueue.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }

                if (!orderCopied) {
                    serviceQueue.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change out before returning, so the stored mode is on disk
                // before the toast shows.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Paints the repeat indicator. OFF uses the plain icon with the secondary tint, ONE_TRACK the
     * repeat-one icon with the primary tint, and ALL_TRACKS the plain icon with the primary tint;
     * any other value gets the plain icon with the secondary tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is given the mode through its own setter rather than by editing
     * its queue, while the screen's playlist gets the field directly. The mode is stored under
     * REPEAT_MODE for getRepeatMode, and the optional message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). A back press or an outside touch reaches
     * cancelListener instead, so callers handle all three ways out.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its queue is this playlist, so a screen for another playlist keeps offering play. Both views
     * are looked up on first use and cached.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String path) {
        // True only with a bound cache service and a non-empty path whose resolved cache file
        // exists. The sync task calls it from its background thread.
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getCachedFilePath(path)).exists();
    }

    private boolean isNewTrackHtml(String url) {
        // A null url counts as not new, so onPrepareDialog then shows the dialog without a lookup.
        return (url != null) && (!url.equals(lastTrackInfoHtml));
    }

    /**
     * Write-settings step of setting a sound, used when canWriteSettings is false. OK opens the
     * system settings screen for this package with request code 50, and onActivityResult continues
     * with the storage step if the permission has been granted there. Cancel, the dialog's own
     * cancel or any other button drops the pending pair.
     */
    private void requestWriteSettingsAndSet(int requestType, int position) {
        permissionRequestCode = requestType;
        pendingRingtoneIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The write settings permission is granted on a system settings screen.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri tells the settings screen to open on this app's entry.
                        intent.setData(Uri.parse("package:com.bradator.badbunnynewsongs"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist incoming) {
        if ((audioService != null) && (incoming != null)) {
            Playlist serviceQueue = audioService.getCurrentPlaylist();
            if (serviceQueue != null) {
                // Compares the screen's current playlist with the service queue. preserve stays
                // true when they are the same object or equal in every listed field, and then
                // incoming only takes over the service's player state before it is handed on.
                Playlist.ensureInitialized();
                boolean preserve = true;
                if (playlist != serviceQueue) {
                    if (playlist != null) {
                        if (!ObjectUtils.equals(serviceQueue.playlistKey, playlist.playlistKey)
                                || !ObjectUtils.equals(serviceQueue.playlistId, playlist.playlistId)
                                || !ObjectUtils.equals(serviceQueue.ownerClassName, playlist.ownerClassName)
                                || !ObjectUtils.equals(serviceQueue.folderPath, playlist.folderPath)
                                || !ObjectUtils.equals(serviceQueue.shuffleMode, playlist.shuffleMode)
                                || !ObjectUtils.equals(serviceQueue.mode, playlist.mode)
                                || !ObjectUtils.equals(serviceQueue.repeatMode, playlist.repeatMode)
                                || !ObjectUtils.equals(serviceQueue.expandState, playlist.expandState)
                                || !ObjectUtils.equals(serviceQueue.tracks, playlist.tracks)
                                || !ObjectUtils.equals(serviceQueue.shuffleOrder, playlist.shuffleOrder)) {
                            preserve = false;
                        }
                    } else {
                        preserve = false;
                    }
                }

                // When they differ, incoming is handed over only if it is the same playlist as the
                // service queue; otherwise this returns and the service keeps playing its own
                // queue.
                if (!preserve) {
                    if (!serviceQueue.isSameAs(incoming)) {
                        return;
                    }

                    // The queue's own index is kept when it still points at the item the service
                    // plays. Otherwise the playing item is searched in incoming, first with equals
                    // and then by url ignoring case; for example, a playing url ending in A.MP3
                    // matches an incoming track at index 2 whose url ends in a.mp3, and 2 becomes
                    // current. With no match the index stays -1 and incoming keeps its own.
                    int resumeIndex = serviceQueue.getCurrentIndex();
                    if ((resumeIndex == -1) || (!AudioItem.isSameTrack(serviceQueue.getItem(resumeIndex), audioService.getCurrentItem()))) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        resumeIndex = -1;
                        if (selectedItem != null) {
                            if (incoming.tracks != null) {
                                int trackCount = incoming.tracks.size();
                                for (int i = 0; i < trackCount; ++i) {
                                    if (selectedItem.equals(incoming.tracks.get(i))) {
                                        resumeIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (resumeIndex == -1) {
                                String selectedUrl = selectedItem.url;
                                if ((incoming.tracks != null) && (selectedUrl != null)) {
                                    int trackCount = incoming.tracks.size();
                                    for (int i = 0; i < trackCount; ++i) {
                                        if (selectedUrl.equalsIgnoreCase(incoming.tracks.get(i).url)) {
                                            resumeIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (incoming.isValidIndex(resumeIndex)) {
                        incoming.setCurrentIndex(resumeIndex);
                    }
                }

                // Carries the playing, paused or stopped state over, so the new object describes
                // what the service is doing.
                incoming.playerState = audioService.getPlayerState();
            }

            // Reached also when the service had no queue; incoming is then installed with no index
            // matching.
            audioService.setPlaylist(incoming);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The Toast is created once with empty text, and later calls only change its text and
            // show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the player controls. The swatch color becomes the primary color; -1 means none, and
     * then the toolbar theme supplies it or the previous value stays. Play, pause, previous, next,
     * the title and both times take the primary color, and the shuffle and repeat indicators take
     * the secondary color until their update methods repaint them for the active mode.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // No swatch color: fall back to the toolbar theme's primary color.
            int themeRes = ThemeUtils.resolveStyle(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }

        // Without a toolbar theme the secondary color equals the primary; with one, the theme
        // derives it from the primary.
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveStyle(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and, for ringtones only, that the device
     * has a phone radio. Each failing check shows a long toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist's folder and the type, and does the work.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; a read-only mount is refused here
        // because the sound file has to be written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bradator.badbunnynewsongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bradator.badbunnynewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                    intent.putExtra("com.bradator.badbunnynewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; without it the text is dropped.
     */
    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes index current in the playlist and starts the service's play action with it. The item
     * is read through the adapter's playlist, which refreshPlaylistAdapter sets to this same
     * playlist; without an adapter or an item nothing more happens. trackTitleView is cleared so
     * refreshPlaybackUi finds the view again and, seeing null, takes the service's title. If the
     * service is not bound, it binds with the same intent and the connection callback redraws the
     * bar.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Play-on-prepare is turned off because the explicit play intent below starts
            // playback.
            audioService.setPlayOnPrepare(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bradator.badbunnynewsongs.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts. Any other value
     * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }

        return getString(nameRes);
    }

    private void setTrackTitle(final String trackTitle) {
        // statusText is updated even when no view exists yet, so the text is still saved and shown
        // again after recreation.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from the four resource arrays (files, titles, descriptions, track
     * types) in the playlist manager service. A bare playlist holding the key, mode, stored
     * shuffle and repeat modes and owner class is placed in the manager's static field before the
     * service starts, so the service finds it there. The result is saved to the JSON file and
     * arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266829_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistKey = "Audio266829/playlist_749461_679314_266829";
        builder.mode = Playlist.Mode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio266829_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266829_track_files);
        intent.putExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266829_track_titles);
        intent.putExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266829_track_descriptions);
        intent.putExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266829_track_types);
        intent.putExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.FILENAME", "Audio266829_playlist.json");
        intent.putExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Starts the cache sync pass once both the playlist and the cache service are there. A pass
     * already started is left alone; onStop cancels it, so each start of the screen syncs once.
     */
    private void startCacheSync() {
        if ((playlist != null) && (cacheService != null) && (cacheSyncTask == null)) {
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Shows the current playlist in the list. The adapter is created on the first call, with this
     * activity as both the click listener and the context-menu listener, and later calls only swap
     * its playlist. After that the cache sync is tried, the scroll position saved by
     * savePlaybackState is restored, and pending auto-play runs.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        // getPreferences is this activity's private file, separate from the getPrefs file that
        // holds the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Auto-play of an index starts while the service is preparing or holds no track, or
            // while it is paused on a different playlist. The request is dropped either way, so
            // it runs at most once.
            if (autoPlayTrackIndex >= 0) {
                boolean sameQueue = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isPreparing() || !audioService.hasTrack() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                // Playing the first track starts only while the service prepares, or while it is
                // paused on a different playlist.
                boolean sameQueue = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, shared by name with any code
     * that opens the same file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bradator.badbunnynewsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, with OFF when none is stored, and maps it through
     * valueOf. When a preferences object is returned, the result is the stored value or OFF; the
     * playlist, the service and finally OFF are asked only when none is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getServiceRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getServiceShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, with 0 when no row is fully visible (for
     * example in an empty list), plus the playlist's player state and current index, in this
     * activity's own preferences. It runs on every pause and before a refresh, and
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses isSameAs rather than reference equality, so a reloaded copy of the same playlist still
     * counts. Most controls switch between driving the service and changing only the local
     * playlist on this result.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getCurrentPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 on; below that the write-settings permission is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * PHONE_TYPE_NONE is a device without a phone radio. A missing TelephonyManager counts as having
     * phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the refresh item present, its action view is swapped for the progress layout and false
     * is recorded, as the spinner is already showing. Without it, true is recorded so
     * onCreateOptionsMenu can start the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        boolean startAnimation;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startAnimation = false;
        } else {
            startAnimation = true;
        }

        refreshAnimating = startAnimation;
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00 after a stop; the seek bar is looked up again if
     * onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Clears the action view so the plain refresh icon shows again, and drops the pending wish.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshAnimating = false;
    }

    /**
     * Redraws the control bar from the service. When the service plays this playlist, seeking is
     * enabled, the maximum is set to the duration, the title, position and total time are filled,
     * the one-second poll restarts while playing and the seek listener is installed. Otherwise
     * everything resets to 0:00 and no_track, blinking stops and the list is redrawn. The seek bar
     * is looked up on every call because onStop clears the cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is applied only when no title view is cached or the
                    // title is unset or no_track, so a now-playing text from a broadcast is not
                    // overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeStr;
                    // A position of -1 means none and shows as 0:00; any other value is formatted,
                    // for example 125000 through TimeFormatter.formatTime.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    setCurrentTimeText(timeStr);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user count, so the progress updates made by the code
                        // do not seek. The label follows the drag even when the service plays
                        // another playlist, but the seek is sent only for this one.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static field, then asks it to write
     * the JSON file. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.action.SAVE", null, this, Audio266829_PlaylistManager.class);
        intent.putExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.FILENAME", "Audio266829_playlist.json");
        Audio266829_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Starts blinking the current time while playback is paused.
    private void startBlinking() {
        if (blinkController != null) {
            // The blinking flag stops a second call from posting a second toggle runnable, which
            // would make the label flip twice per interval.
            if (!blinkController.blinking) {
                blinkController.handler.postDelayed(blinkController.blinkRunnable, blinkController.intervalMillis);
                blinkController.blinking = true;
            }
        }
    }

    /**
     * Acts only once the time view has been found. It clears pending toggles and leaves the label
     * visible whatever phase the blink was in.
     */
    private void stopBlinking() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.handler.removeCallbacks(blinkController.blinkRunnable);
            blinkController.blinking = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action and its item id carries the track index, which
        // onContextItemSelected reads back. No entries are added for an invalid index. The
        // ringtone entry needs a phone radio; download entries need a cacheable item that is not a
        // live stream; cancel needs a queued or running download; pause and stop need the service
        // playing this playlist with the item ready; reset position needs a bound service.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INDEX_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Cache and player entries, each under the check of its case in onContextItemSelected.
            // Groups 14 and 15 both play, so one play entry is offered.
            if (item != null && item.canCache() && !item.source.isLiveStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }

            if (item != null && cacheService != null && cacheService.audioCache != null && item.url != null && item.url.length() > 0) {
                CacheItem.CacheStatus status = cacheService.audioCache.getStatus(item.url);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
            }

            menu.add(14, index, 0, R.string.audio_context_menu_play);
            if (audioService != null && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isItemReady(index)) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }

            if (audioService != null) {
                menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
            }

            if (item != null) {
                menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266829_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsAndSet. The result code is not used; canWrite is checked again
        // instead, because the user changes a switch there rather than confirming a choice. When
        // it is granted and a request is pending, the storage step runs; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneIndex != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, pendingRingtoneIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index (0 without a playlist)
     * with player type 0; pause and stop go straight to the service. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over first so the index in the intent refers to this
                    // playlist's order.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bradator.badbunnynewsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bradator.badbunnynewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Controls drive the audio service when it plays this playlist, otherwise the local playlist.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without the service, previous and next only move the local current index and
                    // redraw the rows.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter rvAdapter = trackList.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rvAdapter = trackList.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1, an entry added without an index, goes to the base
        // class. The group id then selects the action.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == INDEX_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    // The lookup itself starts in onPrepareDialog when the progress dialog is
                    // shown; the track waits in pendingItem until then.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        AudioItem audioItem;
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs write-settings access first and storage access second;
                    // the storage step also performs the setting once both are granted.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(1, itemIndex);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(2, itemIndex);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemIndex);
                    } else {
                        requestWriteSettingsAndSet(3, itemIndex);
                    }
                }
                return true;
            case 4:
                // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String listeningText = formatListeningText(audioItem);
                            // Falls back to the station name found through activityIndex when the
                            // built text is empty.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, StationNames.getStationName(this, activityIndex));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                // Download to cache, then play
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream()) {
                        // Builds a play intent for this track and playlist and wraps it in a
                        // PendingIntent for the cache service, which receives it together with the
                        // download. Each PendingIntent gets its own request code from
                        // RequestCodes.next(), so the play and load intents do not match each
                        // other or intents from earlier requests.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.bradator.badbunnynewsongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bradator.badbunnynewsongs.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.bradator.badbunnynewsongs.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.bradator.badbunnynewsongs.extra.PLAYLIST_ID", playlist.playlistId);
                        }

                        playIntent.putExtra("com.bradator.badbunnynewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio266829_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bradator.badbunnynewsongs.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio266829_PlaylistManager.createLoadIntent(this, "Audio266829_playlist.json");
                        // A load intent for this playlist's JSON file travels inside the play
                        // intent as a PendingIntent.
                        playIntent.putExtra("com.bradator.badbunnynewsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download goes as a DOWNLOAD intent that starts the service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.bradator.badbunnynewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.bradator.badbunnynewsongs.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            break;
                        }

                        // Shown when the play PendingIntent could not be created; no download is
                        // requested then.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download to cache
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    // Queues the download without playing it; the intent path says so with
                    // AUTOPLAY false.
                    if (audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.url);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.bradator.badbunnynewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.bradator.badbunnynewsongs.extra.FROM_URI", audioItem.url);
                        cacheIntent.putExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel a queued or running download
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        if (cacheService.audioCache != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.audioCache.getStatus(url);
                            // The cancel goes to FileDownloader with the url, the current time and
                            // the current cache file name, sent from the cache service's context,
                            // and only while the item is queued or downloading.
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.bradator.badbunnynewsongs.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.bradator.badbunnynewsongs.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.bradator.badbunnynewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.bradator.badbunnynewsongs.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemIndex);
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isItemReady(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnPrepare(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isItemReady(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnPrepare(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Reset the playback position
                if (audioService != null && playlist != null) {
                    boolean refreshListView = false;
                    // When the service plays this item, it seeks to 0 and the cached progress for
                    // the item's file is reset; otherwise only the cached progress is reset, which
                    // needs the cache service. Either way the list is redrawn so the rows are
                    // bound again.
                    if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isItemReady(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnPrepare(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemFileName(itemIndex), 0);
                        }

                        refreshListView = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemFileName(itemIndex), 0);
                        refreshListView = true;
                    }

                    if (refreshListView) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Remove from cache
                if (playlist != null) {
                    // A bound cache service deletes the item directly; otherwise a DELETE intent
                    // starts the service with the url.
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.url);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.bradator.badbunnynewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.bradator.badbunnynewsongs.extra.FROM_URI", audioItem.url);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts only reach receivers inside this app; onStart registers the three
        // receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266829_activity_title);
        // The control bar comes from a ViewStub. NO_ID leaves the inflated layout's root with its
        // own id, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter updates do not trigger a new
        // layout pass of the RecyclerView itself.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Finds this activity's position in activity_000_classes, whose entries are class names
        // relative to the package: the entry Audio266829 matches
        // com.bradator.badbunnynewsongs.Audio266829. The index stays -1 when the class is absent;
        // the share fallback passes it to StationNames.
        if (activityIndex == -1) {
            String[] activityClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String thisPackageName = getPackageName() + ".";
            int count = activityClassNamesArray.length;
            activityIndex = -1;

            for (int i = 0; i < count; ++i) {
                String activityClassName = activityClassNamesArray[i];
                if (thisClassName.equals(thisPackageName + activityClassName)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // isLoading marks a restore with the info dialog open or a lookup pending. The playlist
        // load then passes a maximum age of 0 instead of one day.
        boolean isLoading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isLoading = showingTrackInfo;
            // Restores the remembered live-stream url that isNewTrackHtml compares against.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isLoading = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title at once, before the service connects.
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent arguments = getIntent();
        if (arguments != null && savedInstanceState == null) {
            // AutoPlayTrack asks to play that index once the playlist and the service are both
            // ready; -1 means none. A recreated screen has played it already.
            autoPlayTrackIndex = arguments.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // If the manager is not busy, an expandable playlist is loaded from its saved file, with
        // the answer arriving by broadcast, while a fixed one is built right here from the four
        // resource arrays and shown. If the manager is busy, its broadcast will bring the
        // playlist; only a fresh start decides the refresh action, and a running expansion shows
        // the spinner.
        if (!Audio266829_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !isLoading ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistKey = "Audio266829/playlist_749461_679314_266829";
                builder.expandState = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio266829_track_files), res.getStringArray(R.array.Audio266829_track_titles),
                        res.getStringArray(R.array.Audio266829_track_descriptions), res.getStringArray(R.array.Audio266829_track_types));
                builder.mode = Playlist.Mode.AUTOMATIC;
                // The stored modes are applied to the built playlist so it matches the indicators.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio266829_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch yet, so the theme's colors apply until onToolbarSwatchReady brings
        // one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog inflates its own view and keeps it in trackInfoView for onPrepareDialog;
        // closing it with OK or by cancelling clears showingTrackInfo. Cancelling the progress
        // dialog stops a running lookup, forgets it and removes the dialog, so the next request
        // builds a fresh one.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            clearTrackInfoState();
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when enabled and removed otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the playlist can be refreshed. A spinner asked for
        // before the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same layout when the base class reports a delayed ad
        // load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its result finds no screen, and the pending item is
        // forgotten.
        if (infoTask != null) {
            infoTask.cancel(true);
        }

        clearTrackInfoState();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // done marks the item as handled; items left unhandled go to the base class. Refresh saves
        // the list position, then rebuilds from the resource arrays. The repeat items need a
        // playlist, and stop needs a service.
        int menuItem = item.getItemId();
        boolean done = false;
        switch (menuItem) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                done = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share text comes from the service's title, unless that is empty or no_track,
                // plus a stream url; without a loaded service track it comes from the playlist's
                // current item; and when both give nothing, the station name found through
                // activityIndex is used.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isStream())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + item2.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = formatListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, activityIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                done = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;
            default:
                break;
        }

        return done || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the list position and player state each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Runs each time the progress dialog is shown and starts the lookup for pendingItem.
            // The lookup reports only if it still runs, so a cancel (infoTask.cancel) drops its
            // result.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream whose url differs from the remembered one starts a
                // DownloadListener on the url with a StreamStatusCallback. A repeated url shows
                // the dialog at once with an unresolved source, so it carries only the title and
                // description.
                if (item.source.isLiveStream()) {
                    if (isNewTrackHtml(item.url)) {
                        this.pendingItem = item;
                        DownloadListener task = new DownloadListener(new StreamStatusCallback(this, item));
                        infoTask = task;
                        task.execute(item.url);
                        return;
                    }

                    showTrackInfo(item, ResolvedSource.unresolved());
                    return;
                }

                this.pendingItem = item;
                // Files in the app's assets are opened through the asset manager, under the
                // playlist's folder when it has one; other items are read from their url by
                // FileMetadataLoader. Both loaders report to a callback built with this activity
                // and the item.
                TrackMetadataListener metadataListener = new TrackMetadataCallback(this, item);
                if (item.isAsset()) {
                    AssetAudioInfoLoader loader = new AssetAudioInfoLoader(metadataListener);
                    this.infoTask = loader;

                    try {
                        String url = item.url;
                        // A restored dialog can prepare before the playlist has loaded.
                        String folderPath = (this.playlist != null) ? this.playlist.folderPath : null;
                        String assetPath = (folderPath != null) && (!"".equals(folderPath)) ? folderPath + "/" + url : url;
                        loader.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (this.handler != null) {
                            this.handler.post(new ItemDetailsFallback(this, item));
                        }

                        return;
                    }
                }

                FileMetadataLoader loader = new FileMetadataLoader(metadataListener);
                this.infoTask = loader;
                loader.execute(item.url);
                return;
            }

            // No pending item, as when the lookup finished before a restore: the progress dialog
            // is swapped for an info dialog built from the stored fields.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        removeDialog(DIALOG_TRACK_INFO);
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored modes each time the menu opens, so the
        // checks follow changes made with the indicator buttons.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound requests; a grant sets the sound for the pending index, and a
        // denial does nothing. The pending pair is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the stopped state re-syncs an expandable playlist according to the
        // manager's stored status: EXPANDED expands again from resources, and SAVED reloads the
        // file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistLoadStatus status = Audio266829_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistLoadStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs, so onCreate knows the screen is
        // loading and onPrepareDialog restarts the lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player service once per start; serviceBindRequested covers a bind that
        // playTrack already started. The START intent carries player type 0.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.bradator.badbunnynewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradator.badbunnynewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache connection sets the shared cache file, merges this screen's file and starts
        // the sync pass.
        if (!cacheServiceBound) {
            bindService(new Intent("com.bradator.badbunnynewsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when none is held; onStop unregisters it and clears the
        // field, so a start after a stop registers it again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.badbunnynewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.bradator.badbunnynewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradator.badbunnynewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradator.badbunnynewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradator.badbunnynewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.badbunnynewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradator.badbunnynewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the bar with whatever service reference is held; the connection callback redraws
        // it again after binding.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio266829_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync pass and clearing the field lets the next start run a fresh pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes later code look them up again, and the null seek bar
        // ends the one-second poll loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // The swatch colors the bottom control bar, and the title color becomes the tint passed to
        // applyThemeColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomToolbar != null) {
                bottomToolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout that holds the list, the control stub and
        // the ad area.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * playlist, sync the service, refresh the list and repaint the indicators; LOADED also saves
     * the playlist back and redraws the bar, and EXPANDED stops the spinner. NOT_LOADED falls back
     * to expanding from resources, and an ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this screen is decided before playlist is replaced:
                // a service with no queue, or with the same playlist, receives the new object
                // afterwards.
                boolean synchronizedService = (audioService != null) && ((audioService.getCurrentPlaylist() == null) || (audioService.getCurrentPlaylist().isSameAs(playlist)));
                // The stored modes are read before the switch and then overwrite the loaded
                // playlist's own modes, so the user's current choice wins over what the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266829_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back so the file holds the modes applied above.
                    savePlaylist();
                    if (synchronizedService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // A service paused on this playlist gets the blinking time, as in the
                    // connection callback.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean synchronizedService = (audioService != null) && ((audioService.getCurrentPlaylist() == null) || (audioService.getCurrentPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266829_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (synchronizedService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bradator.badbunnynewsongs.Audio266829.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.bradator.badbunnynewsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string is mapped back to PlaylistLoadStatus; the saving and
                    // loading errors change nothing on screen.
                    PlaylistLoadStatus loadStatus = PlaylistLoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED drives the
     * controls, blinking and title and then redraws the list; POSITION_CHANGED moves the seek bar
     * and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            String status;
            if ("com.bradator.badbunnynewsongs.broadcast.STATE_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.STATE");
                // The state travels as the enum's name and is mapped back with valueOf.
                switch (AudioService.PlayerState.valueOf(status)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // While preparing, pause shows because playback is about to start, and the
                        // position restarts at 0:00.
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // After a stop the title is cleared unless it already reads no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.bradator.badbunnynewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bradator.badbunnynewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                return;
            }

            if ("com.bradator.badbunnynewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.NOW_PLAYING_TEXT");
                if ((status != null) && (status.length() != 0)) {
                    // Non-empty text is blanked while the service is stopped and a real title is
                    // showing; empty or missing text shows no_track.
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }

                setTrackTitle(status);
                return;
            }

            if (!"com.bradator.badbunnynewsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bradator.badbunnynewsongs.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Works off the main thread and checks every playlist item's cache entry. A flagged entry
     * whose file is gone, or whose storage is unavailable, loses its flag; a DOWNLOADED entry
     * gains the flag when its file exists and otherwise drops to NONE. With the player known,
     * queued entries are enqueued again when downloads are allowed, stale PLAYING or STREAMING
     * marks become STOPPED, and the item the service plays is marked PLAYING, STREAMING or PAUSED.
     * The pass stops early when cancelled and returns whether anything changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; the task reads the playlist and both services
         * through it.
         */
        Audio266829 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                String state = Environment.getExternalStorageState();
                // A read-only mount also counts, as only the existence of the files is checked.
                boolean storageAvailable = ("mounted".equals(state)) || ("mounted_ro".equals(state));
                boolean downloadAllowed = NetworkUtil.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as
                    // serviceItem and playingCurrentPlaylist is false, so no item is marked as
                    // playing.
                    AudioItem serviceItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean matchesService;
                            if ((serviceItem != null) && (item.url != null) && (serviceItem.url != null)) {
                                // Urls are passed through normalizeKey on both sides and compared
                                // ignoring case, so differences in letter case alone still match.
                                matchesService = AudioItem.normalizeKey(item.url).equalsIgnoreCase(AudioItem.normalizeKey(serviceItem.url));
                            } else {
                                matchesService = false;
                            }

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (!storageAvailable || !activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    // changed is set in both DOWNLOADED branches, because gaining
                                    // the flag and dropping to NONE both alter what the rows show.
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued entry is handed back to the download queue only when
                                // downloads are allowed and the item can be cached and is not a
                                // live stream.
                                if (downloadAllowed && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.canCache() && !item.source.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on an item the service no
                                    // longer plays is turned into STOPPED.
                                    if (!playingCurrentPlaylist || !matchesService) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (playingCurrentPlaylist && matchesService) {
                                // Streaming and playing from the local file get different marks,
                                // so the rows can tell them apart.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreamingNow()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the flag and file checks run; no playback
                    // marks are touched.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (!storageAvailable || !activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread and redraws the list only when the pass was not cancelled
            // and changed something.
            if ((isCancelled()) || (!changed)) {
            } else if (activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
