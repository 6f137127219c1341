/*
 * Tracks a cache of downloaded audio files keyed by source URI, starts their downloads, and keeps
 * the cache state saved to and loaded from named cache files. Four inner receivers, registered
 * with the local broadcast manager in onCreate, take results from the downloader, saver, loader
 * and updater services. They update item status, the pendingDownloads set and the activeDownloads
 * counter, then rebroadcast the outcome as AudioCache.broadcast actions. Shared state includes a
 * static map of caches by file name, currentFileName, and the savingFileName and loadingFileName
 * guards. The service stays in the foreground while downloads are active, then saves the current
 * cache if lastChangedTime is newer than lastSavedTime.
 */
package com.bradator.badbunnynewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.bradator.badbunnynewsongs.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it outlives any one service instance; keyed by cache file name and created lazily
     * by putCache as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none. startSaving will not start
     * a second save under the same name, and the saver receiver ignores results for any other
     * name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is in flight, or "" when none. load skips a repeat of this
     * name, and the loader receiver matches its CANCELLED, FILE_NOT_FOUND and ERROR results
     * against it.
     */
    private String loadingFileName;
    /**
     * Set when the saver reports SAVED. hasChanged compares it with lastChangedTime, so a save
     * that is cancelled or fails leaves the cache counted as changed.
     */
    private long lastSavedTime;
    /**
     * Set on every item status change through statusChangeListener and on each handled load.
     */
    private long lastChangedTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs this service asked to download whose final result has not arrived yet. Receivers set it
     * back to null after removing the last entry, so null means empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests holding the service in the foreground. It never goes below zero
     * because every decrement clamps at 0.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file that backs audioCache. download sends it with each request, so a
     * result carrying the same name counts as belonging to the current cache.
     */
    String currentFileName = "";
    /**
     * File name whose load the saver receiver starts once the save in flight finishes, is
     * cancelled or fails; cleared by load and by a LOADED result for that name.
     */
    private String queuedFileName = "";

    /**
     * Turns the outcome of a delete run by an AudioCacheMap into a DELETED broadcast, or an ERROR
     * broadcast carrying the path in its message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Starts as a fresh map. onCreate replaces it if it is null or EMPTY and attaches the status
     * listener, and onDestroy sets it to null, which is why the API methods below check for null.
     */
    AudioCacheMap audioCache = new AudioCacheMap(deleteListener);

    private AudioCacheApi.StatusListener externalListener;
    /**
     * Every status change on the attached cache stamps lastChangedTime, so the next saveCurrent
     * writes it. The change is then broadcast as STATUS_CHANGE and passed to externalListener when
     * one is set.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheStatus newStatus) {
            lastChangedTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, newStatus);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, newStatus);
            }
        }
    };

    @Override
    public final boolean isTracked(String fromUri) {
        // With no cache (after onDestroy) no URI counts as tracked.
        return audioCache != null && audioCache.isTracked(fromUri);
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        return audioCache != null && audioCache.isDownloaded(fromUri);
    }

    @Override
    public final void setFlag(String fromUri, boolean flag) {
        if (audioCache != null) {
            audioCache.setFlag(fromUri, flag);
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        // Returns "" instead of null when there is no cache.
        return (audioCache == null ? "" : audioCache.getFilePath(fromUri));
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheStatus newStatus) {
        if (audioCache != null) {
            audioCache.setStatus(fromUri, newStatus);
        }
    }

    /**
     * Handles the five downloader broadcasts. Each action is acted on only when it carries a
     * non-empty FROM_URI and either names currentFileName as its cache file or the URI is tracked
     * by the current cache. The one exception is DOWNLOADED, which also forwards results for other
     * cache files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.AUDIO_CACHE_FILENAME");
            // A null or missing cache-file extra makes this false, leaving only the tracked-URI
            // test.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));
            if ("com.bradator.badbunnynewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FROM_URI");
                // A URI already pending was counted when download queued it, so only a download
                // this service did not queue raises the counter here. Either way it is added to
                // the pending set so its final result lowers the counter once.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || audioCache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.TO_PATH");
                    audioCache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    // A pending URI counts in activeDownloads, since its result lowers it.
                    if (!isPending(fromUri)) {
                        activeDownloads++;
                    }
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.bradator.badbunnynewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || audioCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.TO_PATH");
                        // The flag is set here and cleared again by delete, alongside the status,
                        // so the two move together.
                        audioCache.setFlag(fromUri, true);
                        audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        // Autoplay is fired only after the status is DOWNLOADED; a PendingIntent
                        // that was already cancelled is ignored.
                        if (intent.getBooleanExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Only downloads that raised activeDownloads, meaning pending ones or ones
                        // for the current cache file, lower it again.
                        boolean handled = false;
                        if (isCurrentFile || isPending(fromUri)) {
                            handled = true;
                        }
                        // The pending entry is removed whether or not the result was handled, so a
                        // later download for the same URI starts fresh.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (handled) {
                            activeDownloads--;
                            // When the last active download ends, the counter is clamped to zero
                            // and the cache is saved if changed. stopForeground(true) leaves the
                            // foreground state and removes the progress notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for a different cache file, for example one started while file "a"
                    // was current after the service switched to "b", is passed to
                    // AudioCacheUpdater to record in that file. It is skipped unless the file
                    // name, URI and target path are all non-empty.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.bradator.badbunnynewsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All incoming extras are copied first, then the cache file name,
                                // KEY and PATH are set on top, so these three take precedence over
                                // any same-named extras.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.bradator.badbunnynewsongs.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.bradator.badbunnynewsongs.extra.KEY", fromUri);
                            updateIntent.putExtra("com.bradator.badbunnynewsongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification; it changes no item status and no counters.
            if ("com.bradator.badbunnynewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || audioCache.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.bradator.badbunnynewsongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.bradator.badbunnynewsongs.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // The display name is the part after the last '/', or after the last '\'
                        // if there is no '/'. For example "/data/music/song.mp3" gives "song.mp3",
                        // and a path with neither separator is shown whole.
                        int sepIndex = toPath.lastIndexOf('/');
                        if (sepIndex < 0) {
                            sepIndex = toPath.lastIndexOf('\\');
                        }
                        if (sepIndex >= 0) {
                            filename = toPath.substring(sepIndex + 1);
                        }
                        else {
                            filename = toPath;
                        }
                    }
                    // The builder is shared, so each update replaces the text and progress set by
                    // the previous one.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder.setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // This uses the same id passed to startForeground, so it updates the
                    // foreground notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Cancellation sends no AudioCache broadcast of its own; listeners learn of it through
            // the STATUS_CHANGE sent by statusChangeListener. The counter bookkeeping matches the
            // DOWNLOADED case.
            if ("com.bradator.badbunnynewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || audioCache.isTracked(fromUri))) {
                    audioCache.setStatus(fromUri, CacheStatus.CANCELLED);
                    boolean handled = false;
                    if (isCurrentFile || isPending(fromUri)) {
                        handled = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.bradator.badbunnynewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || audioCache.isTracked(fromUri))) {
                    audioCache.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded with the URI in FILE. Otherwise
                    // the generic error goes out, which names no file.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.bradator.badbunnynewsongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.bradator.badbunnynewsongs.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.bradator.badbunnynewsongs.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    boolean handled = false;
                    if (isCurrentFile || isPending(fromUri)) {
                        handled = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Only a result whose FILENAME equals savingFileName counts. Each
     * outcome clears savingFileName so a new save can start, then starts the load waiting in
     * queuedFileName if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradator.badbunnynewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSavedTime, so hasChanged turns false until
                    // the next status change.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            // lastSavedTime stays as it was, so the cache still counts as changed and the next
            // saveCurrent tries again.
            if ("com.bradator.badbunnynewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.bradator.badbunnynewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results, in two modes. A plain load of currentFileName makes the loaded map
     * current. A MERGE_AND_DELETE load of another file folds that file into the current cache and
     * removes the file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradator.badbunnynewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.bradator.badbunnynewsongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean handled = false;
                        // Merging the current file into itself is not done; such a result is
                        // dropped without a LOADED broadcast.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded map is looked up in the static map under its file name.
                            // If it is not there, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                // Listeners are moved onto the loaded map so its status changes
                                // and deletes are reported like those of the old current cache.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusChangeListener;
                                // The current cache's state is merged into the loaded map, which
                                // then replaces it as audioCache.
                                if (cache != audioCache && audioCache != null) {
                                    cache.mergeFrom(audioCache);
                                }
                                audioCache = cache;
                                // Stored under currentFileName so later lookups of the current
                                // name return the merged map; the source name is removed from the
                                // map below.
                                putCache(currentFileName, audioCache);
                                File localFile = getFileStreamPath(fileName);
                                String localPath = localFile.getAbsolutePath();
                                if (localFile.exists()) {
                                    // The source file is deleted in the background and the result
                                    // is not acted on.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    });
                                    task.execute(localPath);
                                }
                                // Recording the name as not found lets isNotFound report it
                                // afterwards, even if the background delete has not finished.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                handled = true;
                            }
                        }
                        if (handled) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // With reload true, setCurrent merges the in-memory cache into the map
                        // registered under this name before adopting it.
                        setCurrent(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }
            if ("com.bradator.badbunnynewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.bradator.badbunnynewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FILENAME");
                // In merge mode a missing file is only recorded as not found and no error is
                // broadcast; otherwise the error counts only if it is for the load in flight.
                if (intent.getBooleanExtra("com.bradator.badbunnynewsongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.bradator.badbunnynewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradator.badbunnynewsongs.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are ignored; a plain load error is broadcast only for
                // the load in flight.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater jobs, started for downloads that finished under a
     * different cache file. SAVED always broadcasts DOWNLOADED and may fire autoplay. All three
     * outcomes lower the counter only for a URI still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradator.badbunnynewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // For a pending URI the updater result is the final result, so it ends the
                    // download's foreground hold just as the downloader receiver does.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            if ("com.bradator.badbunnynewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.KEY");
                // Cancel and error results send no broadcast and only settle the counter for
                // pending URIs.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
            if ("com.bradator.badbunnynewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Registers a cache under a file name in the shared map. An empty or null key is ignored, and
     * a null cache removes the entry for that key.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, and before any cache has been put.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Records in private preferences that a cache file is gone, under key "notfound_" plus the
     * name. apply writes asynchronously, but later reads through the same preferences object
     * already see the value.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the marker written by markNotFound and defaults to false. fileName must not be null,
     * since its length is read before any check.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * For example, a change at 5000 ms after a save at 4000 ms gives true, and a later save at
     * 6000 ms gives false. With both still at 0 it is false, so a fresh service saves nothing.
     */
    private boolean hasChanged() {
        return (lastChangedTime > lastSavedTime);
    }

    /**
     * Built once and reused for the start notification and every progress update. On Android O and
     * later it posts to the "audio_cache" channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An ArraySet holds each URI at most once, so repeated adds for one URI leave a single entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Also false for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Makes the named cache file current. If no map is registered under the name, a new empty one
     * is registered and a load is started for it, and the loader result later calls back here.
     * Otherwise the registered map gets this service's listeners and, when reload is set and it
     * differs from the current map, the current map's state merged in. currentFileName changes in
     * both cases.
     */
    final void setCurrent(String fileName, boolean reload) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            audioCache = new AudioCacheMap(deleteListener);
            audioCache.statusListener = statusChangeListener;
            putCache(fileName, audioCache);
            load(fileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;
            if (reload && audioCache != null && cache != audioCache) {
                cache.mergeFrom(audioCache);
            }
            audioCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Saves the current cache under any file name; startSaving also registers it in the static map
     * under that name.
     */
    final void save(String fileName) {
        startSaving(fileName, audioCache);
    }

    /**
     * Writes the current cache to currentFileName only if there were status changes since the last
     * successful save.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaving(currentFileName, audioCache);
        }
    }

    final void load(String fileName) {
        // Empty names and a repeat of the load already in flight are ignored. loadingFileName is
        // set before the loader starts so its result can be matched.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            saverIntent.putExtra("com.bradator.badbunnynewsongs.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(saverIntent);
            // A load started directly removes the same name from the queue so the saver receiver
            // does not load it again.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            // A second save under a name already being saved is dropped. The cache is put in the
            // shared map under that name before the saver service starts.
            if (cache != null && !fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                putCache(fileName, cache);
                saverIntent.putExtra("com.bradator.badbunnynewsongs.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
        }
    }

    /**
     * Starts a download of a URI into the current cache and returns whether it is queued or
     * already cached. A URI already pending returns true at once without touching the counter.
     * Otherwise the counter rises and the service goes foreground. It falls back at the end if
     * nothing was queued. For example, a first online call for URI u moves activeDownloads from 0
     * to 1 and leaves u pending. A call for a file already on disk goes 0, 1, 0 and leaves the
     * foreground.
     */
    public final boolean download(String fromUri, boolean reload, boolean autoplay, PendingIntent autoplayIntent) {
        boolean status = false;
        if (isPending(fromUri)) {
            return true;
        }
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder
                .setContentText("")
                .build();
        // Each call that gets this far raises the counter. The receivers lower it again when a
        // pending or current-file download finishes, is cancelled or fails, and a call that
        // starts no download lowers it before returning. The foreground notification is removed
        // only when the counter falls back to zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (audioCache != null && fromUri != null && fromUri.length() > 0) {
            // The cached copy is reused only when reload is false, the item is marked downloaded
            // and its file still exists; otherwise a new download is tried.
            if (!reload && audioCache.isDownloaded(fromUri)) {
                String filePath = audioCache.getFilePath(fromUri);
                File localFile = new File(filePath);
                if (localFile.exists()) {
                    audioCache.setStatus(fromUri, CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    status = true;
                }
            }
            // With no connection, nothing is queued and the call returns false after lowering the
            // counter.
            if (!status && NetworkUtil.isConnected()) {
                audioCache.setStatus(fromUri, CacheStatus.QUEUED);
                File baseDir = new File(audioCache.getDirectory());
                // The cache directory is created before the downloader needs it.
                baseDir.mkdirs();
                // The temp path is recorded on the item before the download starts.
                String tempPath = audioCache.getTempPath(fromUri);
                audioCache.setTempPath(fromUri, tempPath);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.bradator.badbunnynewsongs.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.bradator.badbunnynewsongs.extra.TO_PATH", audioCache.getFilePath(fromUri));
                downloadIntent.putExtra("com.bradator.badbunnynewsongs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY", autoplay);
                // The current cache file name lets the receivers tell results for this cache from
                // results for one that has since been replaced.
                downloadIntent.putExtra("com.bradator.badbunnynewsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.bradator.badbunnynewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is asked not to overwrite, and an HTML reply is listed as
                // unacceptable, so an error page is not stored as audio.
                downloadIntent.putExtra("com.bradator.badbunnynewsongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.bradator.badbunnynewsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // Marked pending only after the downloader has been started, so the check below
                // keeps the counter raised until the result arrives.
                addPending(fromUri);
                status = true;
            }
        }
        // A call that queued nothing, because the file was cached, there was no connection or the
        // URI was empty, gives back its counter increment.
        if (!isPending(fromUri)) {
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }
        return status;
    }

    @Override
    public final boolean delete(String fromUri) {
        if (audioCache != null && fromUri != null && fromUri.length() > 0 && NetworkUtil.isConnected()) {
            if (audioCache.isDownloaded(fromUri)) {
                String localPath = audioCache.getFilePath(fromUri);
                if (localPath != null && localPath.length() > 0) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        // The flag and status change only after the background delete succeeds,
                        // and the callback reports either outcome by broadcast.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    audioCache.setFlag(fromUri, false);
                                    audioCache.setStatus(fromUri, CacheStatus.READY);
                                    broadcastDeleted(fromUri, localPath);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        });
                        task.execute(localPath);
                        return true;
                    }
                    else {
                        // A file already missing from disk only resets the item, synchronously and
                        // without a DELETED broadcast.
                        audioCache.setFlag(fromUri, false);
                        audioCache.setStatus(fromUri, CacheStatus.READY);
                    }
                }
                // An item marked downloaded but with an empty path also returns true, with nothing
                // changed.
                return true;
            }
        }
        return false;
    }

    /**
     * Each broadcast helper sends locally through localBroadcastManager with CATEGORY_DEFAULT, so
     * it reaches only receivers in this app process.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent() ;
        intent.setAction("com.bradator.badbunnynewsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent() ;
        intent.setAction("com.bradator.badbunnynewsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent() ;
        intent.setAction("com.bradator.badbunnynewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent() ;
        intent.setAction("com.bradator.badbunnynewsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent() ;
        intent.setAction("com.bradator.badbunnynewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries no ERROR_MESSAGE and an empty FILE, so listeners cannot tell which item failed.
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent() ;
        intent.setAction("com.bradator.badbunnynewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent() ;
        intent.setAction("com.bradator.badbunnynewsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent() ;
        intent.setAction("com.bradator.badbunnynewsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent() ;
        intent.setAction("com.bradator.badbunnynewsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String fileName, CacheStatus newStatus) {
        Intent intent = new Intent() ;
        intent.setAction("com.bradator.badbunnynewsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers rebuild it with CacheStatus.valueOf.
        intent.putExtra("com.bradator.badbunnynewsongs.extra.STATUS", newStatus.name());
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate; every broadcast helper and receiver registration depends on it.
     */
    LocalBroadcastManager localBroadcastManager;

    public final CacheItem getItem(String fromUri) {
        // With no cache this returns CacheItem.empty() instead of null.
        return (audioCache == null ? CacheItem.empty() : audioCache.getItem(fromUri));
    }

    /**
     * Full path of a cache record's file name, which is relative to the cache directory.
     */
    public final String getCachedFilePath(String path) {
        // The directory is the static one set in onCreate, so this gives correct paths only after
        // the service has been created.
        return new File(AudioCacheMap.directory, path).getPath();
    }

    @Override
    public final boolean enqueueDownload(String fromUri) {
        // Same as download without reload or autoplay, so an item already cached is reused.
        return download(fromUri, false, false, null);
    }

    /*
     * extends Service
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here because download and delete check NetworkUtil.isConnected.
        NetworkUtil.init(this);
        // Cached files go to the app's own music folder on external storage, the storage the
        // cache sync pass checks; without external storage, to internal storage.
        File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        AudioCacheMap.directory = (musicDir != null ? musicDir : getFilesDir()).getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter;
        // From Android O a notification must name a channel, so the "audio_cache" channel used by
        // getNotificationBuilder is created here, with low importance and no lights, vibration,
        // badge or lock-screen display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The initial map is replaced if it is null or the EMPTY placeholder, and the status
        // listener is attached in either case.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(deleteListener);
        }
        audioCache.statusListener = statusChangeListener;
        // Each receiver is registered once. onDestroy unregisters it and sets it to null, so a new
        // onCreate registers it again.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.bradator.badbunnynewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bradator.badbunnynewsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bradator.badbunnynewsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bradator.badbunnynewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bradator.badbunnynewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            filter = new IntentFilter("com.bradator.badbunnynewsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bradator.badbunnynewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bradator.badbunnynewsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for this instance yet, so the guard starts empty.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.bradator.badbunnynewsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bradator.badbunnynewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bradator.badbunnynewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bradator.badbunnynewsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.bradator.badbunnynewsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bradator.badbunnynewsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bradator.badbunnynewsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a LocalServiceBinder wrapping this service.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can change the cache while it is being
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any unsaved changes are written before the cache is released; the saver's reply is no
        // longer received by this instance.
        saveCurrent();
        if (audioCache != null) {
            // Detaching the listeners stops the old map, which can stay in the static map, from
            // calling back into a destroyed service.
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; the cache operations run in the same order as the bound
        // API calls.
        String action = intent.getAction();
        if (action.equals("com.bradator.badbunnynewsongs.AudioCache.action.START")) {
            // Nothing to do: the receivers are registered in onCreate
        }
        else if (action.equals("com.bradator.badbunnynewsongs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName, if one is set.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // successful save.
            if (intent.getBooleanExtra("com.bradator.badbunnynewsongs.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    save(fileName);
                }
            }
            else {
                save(fileName);
            }
        }
        else if (action.equals("com.bradator.badbunnynewsongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            load(fileName);
        }
        else if (action.equals("com.bradator.badbunnynewsongs.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.bradator.badbunnynewsongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FROM_URI");
            // The OVERWRITE extra maps to reload, forcing a new download even when a cached copy
            // exists.
            boolean reload = intent.getBooleanExtra("com.bradator.badbunnynewsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY_INTENT");
            download(fromUri, reload, autoplay, autoplayIntent);
        }
        else if (action.equals("com.bradator.badbunnynewsongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service to
        // redeliver commands.
        return START_NOT_STICKY;
    }
}
