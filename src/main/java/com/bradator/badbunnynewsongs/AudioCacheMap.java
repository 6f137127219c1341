package com.bradator.badbunnynewsongs;

import android.content.Context;

import com.bradator.badbunnynewsongs.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file, keyed by track URI. Each record's file lives in the shared cache
 * directory, which AudioCacheService sets when it is created. Setters create the record of a URI
 * they do not know yet, so a status or position can be stored for any track.
 */
public class AudioCacheMap {
    /**
     * Told the outcome of deleting a cached file.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for "no map": AudioCacheService replaces it with a real one on creation.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Directory holding the cached files of every map.
     */
    static String directory = "";

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * Read and written from the main thread, the cache sync pass and the saver at once.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    public boolean isDownloaded(String fromUri) {
        CacheItem item = (fromUri == null ? null : items.get(fromUri));
        return item != null && item.flagged;
    }

    public void setFlag(String fromUri, boolean flag) {
        track(fromUri).flagged = flag;
    }

    /**
     * Full path of the record's file in the cache directory, or "" when the URI has no file name
     * yet.
     */
    public String getFilePath(String fromUri) {
        CacheItem item = (fromUri == null ? null : items.get(fromUri));
        if (item == null || item.path == null) {
            return "";
        }
        return new File(directory, item.path).getPath();
    }

    public void setProgress(String fromUri, int progress) {
        track(fromUri).progress = progress;
    }

    /**
     * Only a real change reaches statusListener.
     */
    public void setStatus(String fromUri, CacheStatus newStatus) {
        CacheItem item = track(fromUri);
        if (item.status != newStatus) {
            item.status = newStatus;
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fromUri, newStatus);
            }
        }
    }

    public CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * The live record of fromUri, or a fresh empty one if it is not tracked.
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item = (fromUri == null ? null : items.get(fromUri));
        return (item == null ? CacheItem.empty() : item);
    }

    /**
     * Takes over every record of other; where both hold a URI, other's record wins, since the
     * caller merges the newer map into the older one.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The file name a download of fromUri is stored under in the directory. The hash keeps two
     * URIs with the same last segment apart.
     */
    public String getTempPath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    /**
     * Records fileName (relative to the directory) as the file of fromUri.
     */
    public void setTempPath(String fromUri, String fileName) {
        track(fromUri).path = fileName;
    }

    private CacheItem track(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Writes the records to the app-private file fileName, replacing what it held.
     */
    void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            write(out);
        }
    }

    /**
     * Reads a map that save wrote to file.
     */
    static AudioCacheMap load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return read(in);
        }
    }

    /**
     * Writes the records as a count followed by, for each, its URI, flag, status name, file name
     * ("" for none) and position.
     */
    void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.flagged);
            out.writeUTF(item.status.name());
            out.writeUTF(item.path == null ? "" : item.path);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote, into a map without listeners.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.flagged = in.readBoolean();
            item.status = CacheStatus.valueOf(in.readUTF());
            String path = in.readUTF();
            item.path = (path.length() > 0 ? path : null);
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
