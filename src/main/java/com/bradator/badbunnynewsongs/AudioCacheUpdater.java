package com.bradator.badbunnynewsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bradator.badbunnynewsongs.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the one AudioCacheService has open. The map held in memory for that file is updated if
 * there is one, so a later save of it keeps the record; otherwise the file is read (or started
 * empty). Broadcasts SAVED, CANCELLED (no cache file named) or ERROR with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT handed back.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground before anything else.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.bradator.badbunnynewsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.KEY");
        String path = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.PATH");
        if (fileName == null || fileName.length() == 0) {
            broadcast("CANCELLED", intent);
            return;
        }
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                File file = getFileStreamPath(fileName);
                cache = (file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null));
            }
            // Paths in a map are relative to the cache directory that PATH lies in.
            cache.setTempPath(key, new File(path).getName());
            cache.setFlag(key, true);
            cache.setStatus(key, CacheStatus.DOWNLOADED);
            cache.save(this, fileName);
            broadcast("SAVED", intent);
        }
        catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a status name this version does not know.
            broadcast("ERROR", intent);
        }
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent("com.bradator.badbunnynewsongs.AudioCacheUpdater.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.bradator.badbunnynewsongs.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.bradator.badbunnynewsongs.extra.KEY", request.getStringExtra("com.bradator.badbunnynewsongs.extra.KEY"));
        intent.putExtra("com.bradator.badbunnynewsongs.extra.PATH", request.getStringExtra("com.bradator.badbunnynewsongs.extra.PATH"));
        intent.putExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY", request.getBooleanExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
