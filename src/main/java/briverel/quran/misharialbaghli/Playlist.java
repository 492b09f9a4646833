/*
 * Holds a screen's tracks, the current position and the repeat and shuffle settings, and moves
 * through them with next and previous. PlaylistExpander builds a playlist either straight from
 * resource arrays or by fetching each podcast feed over HTTP and turning its items with enclosures
 * into tracks; build() then copies its fields across. PlaylistFile turns a playlist into JSON and
 * back and stores it in a private file with the time it was saved. Both helpers run on a worker
 * thread and may be cancelled from the main thread through flags that their loops check.
 */
package briverel.quran.misharialbaghli;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the playback settings that go with them. The manager services
 * hold it statically, the audio service plays from it and PlaylistFile keeps it between runs.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortOrder { MANUAL }

    /** Why the playlist moves on: a user's skip, or the end of the track that played. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * One generator shared by every playlist; next() draws shuffled tracks from it.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String description;
    public String link;
    public String lastModifiedDate;
    public String category;
    public String author;
    public String language;
    /** The asset folder put before the names of packaged tracks. */
    public String folder;
    public SortOrder sortOrder = SortOrder.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The episode screen that shows this playlist's tracks. */
    public String activityClassName;
    /** Part of the name of every screen that may adopt this playlist from the service. */
    public String activityClassPrefix = "";

    /**
     * currentIndex is -1 when no track is current; setCurrentIndex maps any out-of-range value to
     * -1, and next and previous only store indexes inside the list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /** The key under which a playlist shared by all screens would be kept. */
    public static String getGlobalKey() {
        return "briverel.quran.misharialbaghli.Playlist.GLOBAL";
    }

    /** True when the track arrays name a podcast feed, which must be fetched to list episodes. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks only as far as the shorter array, and a PODCAST entry with an empty file name does
        // not count as a feed.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps an unset position from matching a -1 passed in.
        return (currentIndex != -1) && (currentIndex == index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching is by isSameItem, not equals; when a track appears twice the first match
            // wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on the address; duplicates resolve to the first.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none. A finished track
     * plays again under ONE_TRACK; past the last track the playlist wraps unless repeat is OFF,
     * and SHUFFLE picks any other track.
     */
    public int next(AdvanceReason reason) {
        int size = items.size();
        // An empty list has no next track and leaves currentIndex untouched.
        if (size == 0) {
            return -1;
        }
        int index;
        // Repeating one track applies only when a track finished; a MANUAL skip under ONE_TRACK
        // moves on as in the other modes.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // any track but the current one
            index = random.nextInt(isValidIndex(currentIndex) ? size - 1 : size);
            // Drawing from size - 1 slots and shifting those at or past the current index up by
            // one skips the current track: with 5 tracks and current 2, draws 0 to 3 map to 0, 1,
            // 3, 4. With no current track all size slots are drawn.
            if (isValidIndex(currentIndex) && index >= currentIndex) {
                index++;
            }
        } else {
            // From -1 this gives 0, the first track. Past the end, OFF returns -1 and keeps
            // currentIndex on the last track; ONE_TRACK and ALL_TRACKS both wrap to 0.
            index = currentIndex + 1;
            if (index >= size) {
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    }

    /** Moves to the previous track; before the first it wraps unless repeat is OFF. */
    public int previous() {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            // At the start, OFF stays on track 0, so previous() never returns -1 for a non-empty
            // list; shuffle plays no part here.
            index = (repeatMode == RepeatMode.OFF) ? 0 : size - 1;
        }
        currentIndex = index;
        return index;
    }

    /** Two playlists are the same playlist when they have the same id, whatever their tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** True when the other playlist is the same playlist with the same tracks in the same order. */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSamePlaylist(other) || other.items.size() != items.size()) {
            return false;
        }
        // Order matters: tracks are compared pairwise by position with isSameItem.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: from the track arrays as they are (fromResources), or by expanding them
     * (addTracks), where each podcast feed is fetched and its episodes become the tracks. The
     * managers run addTracks on a worker thread and may cancel it from the main thread.
     */
    public static class PlaylistExpander {

        public String path;
        public String name;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String episodeActivityClass;
        public String title;
        public String lastModifiedDate;
        public String description;
        public String link;
        public String category;
        public String author;
        public String language;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * started, running and cancelled are volatile because the main thread reads them, and sets
         * cancelled, while addTracks runs on a worker thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            // The id becomes the playlist's id and, through its first path segment, its folder and
            // screen prefix.
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // One track per file name; titles, descriptions or types shorter than files give ""
            // through entry, and an empty type name is still passed to fromName.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks, fetching each podcast feed over HTTP. A feed that cannot be fetched or
         * read makes build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Cancel is checked before each track, so the remaining entries are skipped once
                // it is set.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(types, i));
                    if (type == AudioItem.TrackType.PODCAST) {
                        try {
                            // The feed's episodes are added by parseRss, so this entry's own title
                            // and description are not used. A failing feed sets failed but the
                            // loop goes on with the other entries; build() still returns null
                            // afterwards.
                            readFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
            } finally {
                // Cleared in finally so isRunning() turns false even when a runtime exception
                // leaves the loop.
                running = false;
            }
            return this;
        }

        public Playlist build() {
            // A failed or cancelled expansion gives no playlist at all rather than a partial one.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.link = link;
            playlist.lastModifiedDate = lastModifiedDate;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = episodeActivityClass;
            // The id starts with the screen's name ("Podcast_.../podcast_playlist_1"): its
            // episode screens contain it, and its packaged tracks lie in the folder of that name.
            String family = (path == null) ? "" : path.split("/")[0];
            // With path "Podcast_X/podcast_playlist_1" the family is "Podcast_X"; a path without
            // "/" is used whole, and a null path gives "".
            playlist.activityClassPrefix = family;
            playlist.folder = family;
            playlist.items.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            // A cancel before addTracks starts also clears pending, so a cancelled expander never
            // reads as pending.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private static String entry(String[] values, int index) {
            return (index < values.length) ? values[index] : "";
        }

        private void readFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Connecting waits at most 15 s and each read 30 s; a timeout surfaces as an
            // IOException, which addTracks counts as a failed feed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                // Any status other than 200 counts as a failure of this feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName gives the local name and getPrefix the prefix, so
                // itunes:duration reads as "duration" while readField can still tell prefixed
                // titles and descriptions apart.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take it from the document.
                parser.setInput(in, null);
                parseRss(parser);
            } finally {
                connection.disconnect();
            }
        }

        /** Reads the channel's fields and one track for each item that has an enclosure. */
        private void parseRss(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem item = null;
            // cancelled is checked at every parser event, so a cancel stops a long feed midway;
            // the tracks already added stay, but build() then returns null.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // Each item start begins a fresh episode, dropping any unfinished one.
                    if ("item".equals(tag)) {
                        item = new AudioItem("", "", "", AudioItem.TrackType.AUDIO);
                    } else if ("enclosure".equals(tag)) {
                        if (item != null) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (parser.getDepth() == 3 || item != null) {
                        readField(parser, tag, item);
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    // Only items whose enclosure gave a non-empty url become tracks; an item
                    // without an enclosure is dropped.
                    if (item != null && item.uri != null && item.uri.length() > 0) {
                        tracks.add(item);
                    }
                    item = null;
                }
            }
        }

        private void readField(XmlPullParser parser, String tag, AudioItem item) throws IOException, XmlPullParserException {
            String prefix = parser.getPrefix();
            // Titles and descriptions are taken only without a prefix, so a prefixed tag such as
            // itunes:title cannot overwrite them; inside an item they go to the episode, outside
            // it to the feed.
            if ("title".equals(tag) && prefix == null) {
                String text = parser.nextText().trim();
                if (item != null) item.title = text; else title = text;
            } else if ("description".equals(tag) && prefix == null) {
                String text = parser.nextText().trim();
                if (item != null) item.description = text; else description = text;
            } else if (item != null) {
                // pubDate and duration are read whatever their prefix; any other tag inside an
                // item is skipped, so the feed-level branches below never see item tags.
                if ("pubDate".equals(tag)) {
                    item.date = parser.nextText().trim();
                } else if ("duration".equals(tag)) {
                    item.duration = parseDuration(parser.nextText().trim());
                }
            } else if ("link".equals(tag) && prefix == null) {
                link = parser.nextText().trim();
            } else if ("lastBuildDate".equals(tag)) {
                lastModifiedDate = parser.nextText().trim();
            } else if ("category".equals(tag)) {
                // A plain category gives its text, a prefixed one its text attribute; only the
                // first non-null category found is kept.
                String text = (prefix == null) ? parser.nextText() : parser.getAttributeValue(null, "text");
                if (text != null && category == null) category = text.trim();
            } else if ("author".equals(tag)) {
                author = parser.nextText().trim();
            } else if ("language".equals(tag)) {
                language = parser.nextText().trim();
            }
        }

        /** "1:02:03", "2:03" and "123" are all durations in seconds. */
        static int parseDuration(String text) {
            // Each colon part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 =
            // 3723 and "2:03" gives 123. Any part that is not an integer, the empty string
            // included, makes the whole duration 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Keeps a playlist in a private file of the app as JSON, with the time it was saved. The
     * managers read and write it on a worker thread; CANCELLED is set on the main thread.
     */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a CANCELLED set on the main thread is seen by the read loop on the worker
         * thread.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds. */
        public long timestamp;

        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * A playlist that cannot be turned into JSON leaves json null and the file FAILED; write
         * then throws instead of writing.
         */
        public PlaylistFile(Playlist playlist) {
            try {
                json = toJson(playlist);
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** A missing file throws FileNotFoundException; unreadable contents throw IOException. */
        public void read(Context context, String filename) throws IOException {
            // A file cancelled before reading starts returns quietly, leaving json null and the
            // state CANCELLED.
            if (!begin()) {
                return;
            }
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is checked after each 8 KB chunk; the bytes read so far are then
                // discarded.
                for (int n = in.read(buffer); n != -1 && state != State.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                if (state == State.CANCELLED) {
                    return;
                }
                // The bytes are decoded as UTF-8, as write encodes them; savedTime is required,
                // and a file without it counts as unreadable.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("savedTime");
                end();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                // Closed in finally, so the stream is released on cancel and on failure alike.
                in.close();
            }
        }

        public void write(Context context, String filename) throws IOException {
            // A cancelled file, or one without JSON, throws rather than returning as if it had
            // been saved.
            if (json == null || !begin()) {
                throw new IOException("No playlist to write");
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // The save time goes into the JSON itself as savedTime, which read() later
                // restores into timestamp.
                timestamp = System.currentTimeMillis();
                json.put("savedTime", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
                end();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // When json is null, the NullPointerException from fromJson is also reported as an
                // IOException.
                return fromJson(json);
            } catch (JSONException | RuntimeException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        /**
         * begin refuses a CANCELLED file and otherwise marks it RUNNING; end only turns RUNNING
         * into DONE and leaves any other state as it is.
         */
        private boolean begin() {
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return false;
                }
                state = State.RUNNING;
                return true;
            }
        }

        private void end() {
            synchronized (this) {
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // Android's JSONObject.put removes a key whose value is null, so null fields are
            // simply absent, and fromJson's optString fallbacks turn them back into null.
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("title", p.title);
            o.put("description", p.description);
            o.put("link", p.link);
            o.put("lastModifiedDate", p.lastModifiedDate);
            o.put("category", p.category);
            o.put("author", p.author);
            o.put("language", p.language);
            o.put("folder", p.folder);
            o.put("sortOrder", p.sortOrder.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("shuffleMode", p.shuffleMode.name());
            // Enums are stored by name and read back with valueOf, so renaming a constant makes
            // files already saved with it unreadable.
            o.put("playerState", p.playerState.name());
            o.put("activityClassName", p.activityClassName);
            o.put("activityClassPrefix", p.activityClassPrefix);
            o.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("album", item.album);
                t.put("artist", item.artist);
                t.put("date", item.date);
                t.put("description", item.description);
                t.put("duration", item.duration);
                t.put("type", item.type.name());
                tracks.put(t);
            }
            JSONObject file = new JSONObject();
            // put returns the object itself, so this nests the tracks as items inside playlist:
            // {"playlist": {..., "items": [...]}}; write adds savedTime beside playlist.
            file.put("playlist", o.put("items", tracks));
            return file;
        }

        private static Playlist fromJson(JSONObject file) throws JSONException {
            JSONObject o = file.getJSONObject("playlist");
            Playlist p = new Playlist();
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.title = o.optString("title", null);
            p.description = o.optString("description", null);
            p.link = o.optString("link", null);
            p.lastModifiedDate = o.optString("lastModifiedDate", null);
            p.category = o.optString("category", null);
            p.author = o.optString("author", null);
            p.language = o.optString("language", null);
            p.folder = o.optString("folder", null);
            // Unlike the text fields these are required: a missing key throws JSONException and an
            // unknown name IllegalArgumentException, and toPlaylist turns both into IOException.
            p.sortOrder = SortOrder.valueOf(o.getString("sortOrder"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.playerState = AudioService.PlayerState.valueOf(o.getString("playerState"));
            p.activityClassName = o.optString("activityClassName", null);
            p.activityClassPrefix = o.optString("activityClassPrefix", "");
            JSONArray tracks = o.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                        t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.date = t.optString("date", null);
                // optInt gives 0 for a missing duration.
                item.duration = t.optInt("duration");
                p.items.add(item);
            }
            // Restored after the tracks are added, so setCurrentIndex checks it against them; an
            // index beyond the loaded tracks becomes -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }
    }
}
