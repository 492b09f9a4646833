package briverel.quran.misharialbaghli;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and bundles, so it is Parcelable. The duration is
 * in seconds and the date is kept as the feed gave it, for DateParser.
 */
public class AudioItem implements Parcelable {

    /**
     * The track type named in the track types array. A podcast feed is expanded into the episodes
     * of the feed; the other types are played as they are.
     */
    public enum TrackType {
        AUDIO, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Reads a type as the resources write it ("audio", "live_stream", "podcast"). */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String title;
    public String album;
    public String artist;
    public String date;
    public String description;
    public int duration;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is no track; compared by identity where the callers need "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.isSameItem(b));
    }

    /** Two items are the same track when they have the same location and title. */
    public boolean isSameItem(AudioItem other) {
        return (other != null) && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public boolean isRemote() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return (uri != null) && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    public boolean isResource() {
        return (uri != null) && uri.startsWith("android.resource:");
    }

    /** Any other relative name is a file packaged in the app's assets. */
    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !isRemote() && !isLocalFile() && !isResource();
    }

    /** Remote files can be downloaded to the cache; a live stream has no end to download. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        date = in.readString();
        description = in.readString();
        duration = in.readInt();
        uri = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeString(description);
        out.writeInt(duration);
        out.writeString(uri);
        out.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
