package com.bradator.badbunnynewsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track (an asset of
 * the playlist folder, a cached download or the content of its URL) is copied to the shared folder
 * for that sound type on external storage, added to the media store as that kind of sound and
 * made the default with RingtoneManager. The outcome is broadcast locally as RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The activity's cache file, whose map tells which URLs are already downloaded.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.bradator.badbunnynewsongs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.bradator.badbunnynewsongs.SetRingtoneService.AUDIO_FOLDER");
        int ringtoneType = intent.getIntExtra("com.bradator.badbunnynewsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.bradator.badbunnynewsongs.SetRingtoneService.ERROR";
        try {
            Uri soundUri = copyToMediaStore(openTrack(item, folder), Uri.parse(item.url).getLastPathSegment(), item.title, ringtoneType);
            // A failed insert must not clear the current default, so nothing is set then.
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
                action = "com.bradator.badbunnynewsongs.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Assets are read from the playlist folder, a downloaded track from its cached file, and any
     * other track from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.url : item.url);
        }

        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
        if ((cache != null) && cache.isDownloaded(item.url)) {
            return new FileInputStream(cache.getFilePath(item.url));
        }

        return new URL(item.url).openStream();
    }

    /**
     * Copies the track into the type's shared folder and adds it to the media store with only the
     * flag of that type set. From API 29 on the media store creates the file (a name already taken
     * gets a number); before, the file is written directly and a row left from an earlier copy to
     * the same path is replaced. Gives null when the insert fails.
     */
    private Uri copyToMediaStore(InputStream in, String fileName, String title, int ringtoneType) throws IOException {
        String folder = getDirectoryForType(ringtoneType);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            // Pending until the bytes are in, so no player sees a partial file.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                in.close();
                return null;
            }

            copy(in, resolver.openOutputStream(uri));
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }

        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        File file = new File(dir, fileName);
        copy(in, new FileOutputStream(file));
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The shared folders of external storage that hold each kind of sound.
     */
    private static String getDirectoryForType(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
