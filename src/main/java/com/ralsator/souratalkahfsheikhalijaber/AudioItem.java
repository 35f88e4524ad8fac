package com.ralsator.souratalkahfsheikhalijaber;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist: where it is (uri and type) and what it is (tags and feed data).
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named, in lower case, by the entries of the *_track_types arrays.
     */
    public enum TrackType {
        /** A file in the APK's assets, under the playlist's audioFolder. */
        ASSET,
        /** A local file path or a file: or content: URI. */
        FILE,
        /** An audio file over http(s) that can be downloaded. */
        REMOTE,
        /** A live stream over http(s). */
        LIVE,
        /** An RSS feed, which PlaylistExpander turns into REMOTE items. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        public static TrackType fromName(String name) {
            return valueOf(name.toUpperCase(Locale.US));
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String uri;
    public String title;
    public String album;
    public String artist;
    /** The year tag of the file. */
    public String year;
    /** The feed's date text, as DateParser reads it. */
    public String date;
    public String description;
    /** In seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared "no item": no uri, so it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * The same track: the same uri.
     */
    public boolean isSameAs(AudioItem other) {
        return other == this || (other != null && uri != null && uri.equals(other.uri));
    }

    /**
     * An http(s) URI: a remote file or a live stream.
     */
    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Played over the network rather than from the device.
     */
    public boolean isStream() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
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
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
    }
}
