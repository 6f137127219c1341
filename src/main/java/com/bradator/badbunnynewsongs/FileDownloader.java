/*
 * Download requests run one after another on the service's single worker thread, while cancels are
 * noted on the main thread in a shared map that the worker reads. A request is checked against
 * that map before it starts, after each buffer it reads and again once the stream ends, so a
 * cancel can stop it at any of those points. Every broadcast is built by one helper that copies
 * the request's identifying extras, so a receiver can match any event to the request that caused
 * it.
 */
package com.bradator.badbunnynewsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other, and reports each step as a
 * local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carries FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT back. The bytes go to TO_PATH.part
 * first and are renamed when complete, so an existing TO_PATH is always a whole file.
 */
public class FileDownloader extends IntentService {
    /**
     * Time of the last CANCEL per URI. A download requested at or before that time is cancelled,
     * whether it is still queued or already running.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Least time between two PROGRESS broadcasts, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * The name given to the superclass names the service's worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here on the main thread, since the worker is busy with the download
     * it cancels; it is then queued like any request so the service stops in order.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.bradator.badbunnynewsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP the current wall-clock time is recorded. An entry stays
                // until a later cancel for the same URI replaces it, so a new request for that URI
                // runs only if it carries a newer TIMESTAMP.
                cancelTimes.put(fromUri, intent.getLongExtra("com.bradator.badbunnynewsongs.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.bradator.badbunnynewsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.TO_PATH");
        // A request without TIMESTAMP counts as 0, so any cancel ever recorded for its URI cancels
        // it.
        long timestamp = intent.getLongExtra("com.bradator.badbunnynewsongs.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File target = new File(toPath);
        // An existing target can only be a complete file, so unless OVERWRITE is set it is
        // reported as DOWNLOADED without any network access.
        if (target.exists() && !intent.getBooleanExtra("com.bradator.badbunnynewsongs.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        // DOWNLOADING is sent only after the request has passed the cancel check and the
        // existing-file check.
        broadcast("DOWNLOADING", intent);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.bradator.badbunnynewsongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request; if the connection fails, the IOException is reported as
            // ERROR by the catch below.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            // The type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bradator.badbunnynewsongs.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // The comparison ignores case, so a listed "text/html" also rejects "Text/HTML".
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcastError(intent, getString(R.string.download_error_type, mimeType));
                        return;
                    }
                }
            }
            // This is -1 when the server sends no length, and that -1 is passed on unchanged as
            // TOTAL_BYTES, so receivers must allow for a negative total.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 means the first buffer written always sends a PROGRESS broadcast.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, so a cancel takes effect at the next
                    // buffer and the bytes just read are dropped.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // With buffers arriving every 100 ms, PROGRESS goes out for about every third
                    // buffer: at the first, then at the one 300 ms later.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            finally {
                // Both streams are closed even when a read or write throws, before the part file
                // is deleted or renamed.
                out.close();
                in.close();
            }
            // The check is repeated because a break leaves a partial file that must not be
            // renamed, and because a cancel may arrive after the last buffer.
            if (isCancelled(fromUri, timestamp)) {
                part.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // A last PROGRESS with the final count is sent whatever the interval, so receivers see
            // the end count before DOWNLOADED.
            broadcastProgress(intent, progressBytes, totalBytes);
            // The old target is removed before the rename; if the rename still fails, the part
            // file is deleted too and neither file remains.
            target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(intent, getString(R.string.download_error, toPath));
                return;
            }
            broadcast("DOWNLOADED", intent);
        }
        catch (IOException e) {
            // Any IOException, whether in connecting, reading or writing, deletes the part file;
            // if it was never created, the delete does nothing.
            part.delete();
            broadcastError(intent, getString(R.string.download_error, e.toString()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // With a cancel recorded at 1000, a request stamped 1000 is cancelled and one stamped 1001
        // runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = createBroadcast("PROGRESS", request);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent intent = createBroadcast("ERROR", request);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(name, request));
    }

    /**
     * The action is the broadcast prefix plus the step name, for example ending in ERROR.
     * AUTOPLAY_INTENT is copied only when the request has one.
     */
    private static Intent createBroadcast(String name, Intent request) {
        Intent intent = new Intent("com.bradator.badbunnynewsongs.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.badbunnynewsongs.extra.FROM_URI", request.getStringExtra("com.bradator.badbunnynewsongs.extra.FROM_URI"));
        intent.putExtra("com.bradator.badbunnynewsongs.extra.TO_PATH", request.getStringExtra("com.bradator.badbunnynewsongs.extra.TO_PATH"));
        intent.putExtra("com.bradator.badbunnynewsongs.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.bradator.badbunnynewsongs.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY", request.getBooleanExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.bradator.badbunnynewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }
}
