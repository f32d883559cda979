package com.mivorio.dev666623.app848985;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The type comes from the station's _track_types array, whose values are
 * the names of {@link Type} in lower case ("stream", "asset", "remote", "file", "playlist").
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A live stream on a server (Shoutcast). */
        STREAM,
        /** A file under the playlist's folder in the app's assets. */
        ASSET,
        /** A file on a server, which can be downloaded for offline play. */
        REMOTE,
        /** A file on this device. */
        FILE,
        /** A .pls or .m3u playlist on a server, expanded into its entries before play. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type that a _track_types value names; unknown values read as a file. */
        public static Type from(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public final String title;
    public final String description;
    public final String uri;
    public final Type type;
    /** Tags that a share text names where known; empty until something fills them in. */
    public String artist = "", album = "", year = "";

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.uri = uri == null ? "" : uri;
        this.type = type;
    }

    /** The item that stands for "no track". */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    public boolean isRemote() {
        return this.type == Type.REMOTE;
    }

    public boolean isCacheable() {
        return this.isRemote();
    }

    public boolean isDownloadable() {
        return this.isRemote();
    }

    public boolean isPlayable() {
        return this.type != Type.PLAYLIST && this.uri.length() > 0;
    }

    /** Streams and remote files have a link that others can open. */
    public boolean hasShareableUri() {
        return this.type == Type.STREAM || this.type == Type.REMOTE;
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /** The same track: the same address and type. Two nulls are not the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.type == b.type && TextUtils.equals(a.uri, b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.uri);
        dest.writeString(this.type.name());
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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
