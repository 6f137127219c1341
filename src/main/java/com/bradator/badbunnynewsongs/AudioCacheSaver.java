package com.bradator.badbunnynewsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService holds under FILENAME to the app-private file of that name and
 * broadcasts SAVED, CANCELLED (no map is held under the name any more) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground before anything else.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            broadcast("CANCELLED", fileName);
            return;
        }
        try {
            cache.save(this, fileName);
            broadcast("SAVED", fileName);
        }
        catch (IOException e) {
            broadcast("ERROR", fileName);
        }
    }

    private void broadcast(String name, String fileName) {
        Intent intent = new Intent("com.bradator.badbunnynewsongs.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The quiet notification of the cache's "audio_cache" channel, shown while a cache file is
     * written. AudioCacheService creates the channel before it starts the writers.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
