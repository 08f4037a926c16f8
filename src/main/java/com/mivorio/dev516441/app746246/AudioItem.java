package com.mivorio.dev516441.app746246;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track or station of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. The station arrays (RadioNNN_track_types) name it by these words.
     */
    public enum TrackType {
        /** A live stream, played as it comes. */
        LIVE_STREAM,
        /** An audio file at a URL, which can be downloaded. */
        REMOTE_FILE,
        /** An audio file in the app's assets, under the playlist's folder. */
        ASSET_FILE,
        /** A .pls or .m3u playlist at a URL; expanding replaces it by the streams it lists. */
        PLAYLIST_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE_FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET_FILE;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** Whether the uri is a web address that can be shared. */
    public boolean hasWebUrl() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Whether the other item is the same track. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.matches(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
