package briverel.quran.misharialbaghli;

/**
 * Listener statistics of a live stream's server, shown in the track info dialog. Files have none:
 * they get the shared empty() instance, which the screen tells apart by identity.
 */
public class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats("");

    /** Non-zero while a source is feeding the stream. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s, as the server reports it. */
    public int bitrate;

    private final String streamTitle;

    public ListenerStats(String streamTitle) {
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /** The title the stream is playing now, "" when unknown. */
    public String getStreamTitle() {
        return streamTitle;
    }

    public static ListenerStats empty() {
        return EMPTY;
    }
}
