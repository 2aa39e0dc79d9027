/*
 * Describes one playlist entry and travels between components as a Parcelable. writeToParcel and
 * the Parcel constructor must read and write the same fields in the same order. The type-test
 * helpers work from the TrackType alone, and track identity is decided by uri only.
 */
package com.mivorio.dev381207.app648057;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file on the device, a remote file or a live stream.
 * The uri is also the key of the track's cache entry.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, named in the PodcastNNNNN_track_types arrays.
     */
    public enum TrackType {
        /** absolute path of a file on the device */
        LOCAL_FILE,
        /** name of a file under assets/&lt;playlist folder&gt;/ */
        ASSET,
        /** http(s) URL of an audio file, streamed or downloaded */
        REMOTE_FILE,
        /** http(s) URL of a Shoutcast/Icecast stream, never downloaded */
        LIVE_STREAM,
        /** http(s) URL of an RSS feed whose episodes replace it when the playlist is expanded */
        PODCAST;

        /**
         * @return true for a live stream
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * @return true for a feed that is expanded into episodes
         */
        public boolean isExpandable() {
            return this == PODCAST;
        }
    }

    /** remote URL, asset name relative to the playlist folder, or device path */
    public String uri;
    /**
     * Shown as the track's name; the player falls back to uri when it is empty.
     */
    public String title;
    public String description;
    /** podcast or channel name */
    public String album;
    /** author */
    public String artist;
    /** publication date text, as given by the feed */
    public String date;
    /** length in seconds, 0 if unknown */
    public int duration;
    /**
     * May be null for an empty item, in which case every is* test returns false.
     */
    public TrackType type;

    public AudioItem() {
    }

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Field order must match writeToParcel exactly; a mismatch shifts every later value.
     */
    protected AudioItem(final Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        date = in.readString();
        duration = in.readInt();
        final String typeName = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a TrackType constant.
        type = typeName == null ? null : TrackType.valueOf(typeName);
    }

    /**
     * @return a placeholder for "no item"; having no uri, it is never the same as a real track
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * @return true for a file on the device
     */
    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    /**
     * @return true for a file bundled in the assets under the playlist's folder
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * @return true for a track read over the network, live streams included
     */
    public boolean isRemote() {
        // Live streams count as remote, so callers that must not download them also check
        // isLiveStream, as isDownloadable does.
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    /**
     * @return true for a live stream
     */
    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    /**
     * @return true for a remote track that can be downloaded to the cache, i.e. not a live stream
     */
    public boolean isDownloadable() {
        // A REMOTE_FILE is downloadable; a LIVE_STREAM, ASSET or LOCAL_FILE is not.
        return isRemote() && !isLiveStream();
    }

    /**
     * @param other AudioItem to compare with (may be null)
     * @return true if other is the same track, judged by its uri
     */
    public boolean isSameAs(final AudioItem other) {
        // An item with a null uri is not the same as any item, itself included.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * @return true if both are the same track; false if either is null
     */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // The test is one-sided: a null first argument gives false without looking at the second.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(date);
        dest.writeInt(duration);
        // The type is written by name, or null, so the Parcel constructor can restore a missing
        // type.
        dest.writeString(type == null ? null : type.name());
    }

    /**
     * Required by the Parcelable contract; it rebuilds an item with the Parcel constructor.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
