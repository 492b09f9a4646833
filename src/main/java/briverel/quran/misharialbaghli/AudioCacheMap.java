package briverel.quran.misharialbaghli;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache entries, keyed by the episode's remote address and kept least recently used
 * first. Methods are synchronized because the saver writes the map on a worker thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Keeps nothing: with capacity 0 every entry is dropped as soon as it is added. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: every read or write moves the entry to the end, so the eldest entry is
        // the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** Deletes the file of an entry dropped past the capacity, so it does not linger unlisted. */
    private void deleteFile(String key, CacheItem item) {
        if (item.fileName.length() == 0) {
            return;
        }
        File file = new File(getDirectory(), item.fileName);
        if (!file.exists()) {
            return;
        }
        boolean success = file.delete();
        DeleteListener listener = deleteListener;
        if (listener != null) {
            listener.onDeleteResult(key, file.getPath(), success);
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.available = item.available;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Copies the other map's entries in; they win over this map's entries of the same keys where
     * they hold something. An entry made on a placeholder while the file was loading (only a
     * saved position, say) so keeps the loaded download. Copies, so the maps never share an item.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<CacheItem> values = new ArrayList<CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                keys.add(e.getKey());
                values.add(copy(e.getValue()));
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                CacheItem theirs = values.get(i);
                CacheItem mine = items.get(keys.get(i));
                if (mine != null) {
                    if (theirs.fileName.length() == 0) {
                        theirs.fileName = mine.fileName;
                        theirs.available = mine.available;
                    }
                    if (theirs.state == CacheItem.CacheState.NONE) {
                        theirs.state = mine.state;
                    }
                    if (theirs.progress == -1) {
                        theirs.progress = mine.progress;
                    }
                }
                items.put(keys.get(i), theirs);
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, since the saver may read the live one at any time. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        if (changeStatus(key, state)) {
            notifyStatus(key, state);
        }
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            entry(key).progress = progress;
            changed = changeStatus(key, state);
        }
        if (changed) {
            notifyStatus(key, state);
        }
    }

    private synchronized boolean changeStatus(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        boolean changed = (item.state != state);
        item.state = state;
        return changed;
    }

    /** Called outside the lock, so a listener may read the map back from another thread. */
    private void notifyStatus(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.available;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).available = cached;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /** The downloaded file's full path, "" when the entry has no file name. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    /** The key whose file is at filePath, "" when none. */
    public synchronized String getKey(String filePath) {
        String directory = getDirectory() + "/";
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            String fileName = e.getValue().fileName;
            if (fileName.length() > 0 && (directory + fileName).equals(filePath)) {
                return e.getKey();
            }
        }
        return "";
    }

    /**
     * The same key always gets the same name, so a finished download is found again; the
     * address's extension is kept for the player.
     */
    public String createFileName(String key) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder name = new StringBuilder();
        for (byte b : digest) {
            name.append(Character.forDigit((b >> 4) & 0xf, 16));
            name.append(Character.forDigit(b & 0xf, 16));
        }
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        if (dot >= 0) {
            name.append(segment.substring(dot));
        }
        return name.toString();
    }

    /** The app's folder on external storage, where downloads go. */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/briverel.quran.misharialbaghli/files/audio";
    }

    /**
     * Reads a map written by write from the app's private file. A missing file throws
     * FileNotFoundException (from openFileInput); bad contents throw IOException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(context.openFileInput(filename),
                StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.available = o.getBoolean("available");
                item.fileName = o.getString("fileName");
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.progress = o.getInt("progress");
                map.items.put(o.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: a state name this version does not know
            throw new IOException(e);
        }
        return map;
    }

    /** Writes the entries, least recently used first, to the app's private file. */
    void write(Context context, String filename) throws IOException {
        String text;
        // Only the snapshot is taken under the lock; the disk write does not hold up the callers.
        synchronized (this) {
            JSONArray array = new JSONArray();
            try {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    array.put(new JSONObject()
                            .put("key", e.getKey())
                            .put("available", item.available)
                            .put("fileName", item.fileName)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            text = array.toString();
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
