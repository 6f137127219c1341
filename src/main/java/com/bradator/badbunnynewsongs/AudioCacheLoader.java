package com.bradator.badbunnynewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME back into a map and stores it in AudioCacheService
 * under that name. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (no file name given) or ERROR,
 * each with FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.bradator.badbunnynewsongs.extra.MERGE_AND_DELETE", false);
        if (fileName == null || fileName.length() == 0) {
            broadcast("CANCELLED", fileName, mergeAndDelete);
            return;
        }
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", fileName, mergeAndDelete);
            return;
        }
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.load(file));
            broadcast("LOADED", fileName, mergeAndDelete);
        }
        catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a status name this version does not know.
            broadcast("ERROR", fileName, mergeAndDelete);
        }
    }

    private void broadcast(String name, String fileName, boolean mergeAndDelete) {
        Intent intent = new Intent("com.bradator.badbunnynewsongs.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FILENAME", fileName);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
