package com.bradator.badbunnynewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file or a live stream.
 * url holds the asset's name or the track's URL.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from; the names are the values of the track types array. */
    public enum Source {
        ASSET, FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Source fromType(String type) {
            if ("asset".equalsIgnoreCase(type)) return ASSET;
            if ("stream".equalsIgnoreCase(type)) return LIVE_STREAM;
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String url;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Asset tracks play from the app; every other track is read from its URL. */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isStream() {
        return source != Source.ASSET;
    }

    /** Only remote tracks can be downloaded into the cache. */
    public boolean canCache() {
        return isStream() && url != null && url.length() > 0;
    }

    /** Trims the URL and drops its fragment, so one track keeps one cache key. */
    public static String normalizeKey(String url) {
        if (url == null) return "";
        String key = url.trim();
        int hash = key.indexOf('#');
        return hash >= 0 ? key.substring(0, hash) : key;
    }

    /** Two items are the same track when their normalized URLs match, ignoring case. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeKey(a.url).equalsIgnoreCase(normalizeKey(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(url, other.url) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description) && source == other.source;
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
