package com.ixrolix.music.smratdev;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file under the playlist's folder, or a remote file, live stream
 * or remote playlist named by its URL.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, parsed from the names in the track-type arrays. */
    public enum Type {
        ASSET, URL, STREAM, PLAYLIST;

        static Type parse(String name) {
            // Trimmed and upper-cased in Locale.US, so "stream " and "Stream" parse alike in any
            // locale. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Its fields are public, so a change to this instance is seen by every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String shoutcast;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item of no track; its fields are all null. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // A null type is neither asset nor remote.
        return type != null && type != Type.ASSET;
    }

    /** True for a track named by a URL, which is worth showing or sharing; an asset's name is not. */
    public boolean hasUrl() {
        return isRemote() && url != null && url.length() > 0;
    }

    /** The URL trimmed and without a trailing slash; null gives "". */
    public static String normalizeUrl(String url) {
        String normalized = url != null ? url.trim() : "";
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtils.areEqual(url, other.url) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(shoutcast, other.shoutcast);
    }

    @Override
    public int hashCode() {
        // Equal items have equal URLs, so hashing by URL alone stays consistent with equals.
        return url != null ? url.hashCode() : 0;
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(shoutcast);
        // The type goes by name or null, and createFromParcel must read the fields in this same
        // order.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes the first three strings in write order: url, title,
            // description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.shoutcast = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
