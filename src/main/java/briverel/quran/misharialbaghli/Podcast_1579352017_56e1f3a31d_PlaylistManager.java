/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist file, EXPAND adds tracks from string-array resources to the current playlist, and
 * SAVE writes the current playlist to a file. The loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left
 * there. Each step records a PlaylistStatus both in a field and in SharedPreferences, which the
 * static isLoading, isExpanding, isSaving and readStatus query from any context. Outcomes go out
 * as local broadcasts, and CANCEL is acted on in onStartCommand on the main thread rather than
 * waiting in the queue.
 */
package briverel.quran.misharialbaghli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1579352017_56e1f3a31d_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it equal to the STATUS preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so a playlist outlives this service instance, which stops once its queue is empty;
     * set by a successful LOAD or EXPAND and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy flag these on the main thread while the worker
     * reads or writes through them; each holds the most recent file job or expander and is never
     * cleared.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never reset, so every later LOAD or EXPAND in this instance is
     * reported as cancelled; a new instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD request for the given file; a max age of 0 switches off the staleness check in
     * loadPlaylist, which needs a positive age to reject a file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.action.LOAD", null, context, Podcast_1579352017_56e1f3a31d_PlaylistManager.class);
        intent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // always load saved playlist from file
        return intent;
    }

    /**
     * Shared start of every action and broadcast name in this class, e.g. this prefix plus
     * action.LOAD gives the LOAD action.
     */
    public static String getActionPrefix() {
        return "briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.";
    }

    public Podcast_1579352017_56e1f3a31d_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1579352017_56e1f3a31d_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; all results are delivered through it as
        // in-process broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if ("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != playlistFile) {
                    // The file job and expander are flagged directly so a read, write or build in
                    // progress can stop; onHandleIntent checks these flags once the work returns.
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels an expander that is still
                // pending or running.
                stopSelf();
            }
        }

        // CANCEL is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if ("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the read so isLoading reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILENAME");
                // The default is one day, used when the extra is absent. createLoadIntent always
                // passes 0.
                long maxAge = intent.getLongExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING; sendError
                // leaves FILENAME out only when it is null, so an empty name is still included.
                if (null != filename && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after the read because CANCEL can arrive while it runs; any of the
                    // three flags counts, and an error broadcast replaces both the loaded and the
                    // not-loaded broadcast.
                    if (cancelled || (null != playlistFile && playlistFile.isCancelled()) ||
                            (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                // A playlist comes back only when the file was read, not cancelled or failed, and
                // not stale.
                if (null != playlist) {
                    if (null != playlist) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent so a receiver calling
                        // getCurrentPlaylist sees this playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILENAME", filename);
                        playlistLoadedIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // STATUS here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the read failed without throwing.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.STATUS", status.name());
                    playlistNotLoadedIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if ("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, which is why the assignment further down
                // names the class.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (null != currentPlaylist) {
                    final String playlistId = currentPlaylist.id;
                    // Absent IDs default to 0, which names no resource, so callers must supply all
                    // four for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING true and a filename that is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    final Resources resources;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    // A CANCEL received earlier in this instance stops expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, currentPlaylist.id);
                        return;
                    } else if (null != currentPlaylist && null != (resources = getResources())) {
                        // The expander starts from the current playlist's id and name, and the
                        // header fields are copied so the expanded playlist keeps them; the four
                        // arrays go to addTracks together.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (null != playlistExpander) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.title = currentPlaylist.title;
                            playlistExpander.lastModifiedDate = currentPlaylist.lastModifiedDate;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.link = currentPlaylist.link;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after building because CANCEL can cancel the expander while
                    // addTracks or build runs.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }
                    if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it becomes current and
                        // before listeners hear of it.
                        AudioService.playlistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Class-qualified to reach the static field past the local of the same
                            // name.
                            Podcast_1579352017_56e1f3a31d_PlaylistManager.currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so that broadcast goes out
                        // even if the save fails; the save then moves the status on to SAVED or
                        // ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist itself reports ERROR_SAVING
                // when that is null or the filename is null or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILENAME"));
            } else if ("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void sendPlaylistSaved(final String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Every failure path ends here; STATUS carries the status set just before the call, and
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for either to
     * be absent.
     */
    private void sendError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            errorIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra("briverel.quran.misharialbaghli.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Success returns early, skipping the shared error path below, which also handles a null
     * playlist or a null or empty filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            // Set again here so onDestroy sees SAVING for the whole write, even when the save
            // follows an EXPAND, and leaves the write running.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (null != playlistFile) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Updates the field and the STATUS preference together, so readStatus called from outside this
     * instance agrees with it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writePreference("STATUS", status);
    }

    private void writePreference(String key, PlaylistStatus s) {
        // readStatus must use the same file name.
        SharedPreferences prefs = getSharedPreferences("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager", MODE_PRIVATE);
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
            editor.putString(key, s.name());
            // commit writes synchronously, so the status is stored before the worker moves to its
            // next step.
            editor.commit();
        }
    }

    /**
     * Reads into the playlistFile field, where CANCEL can reach it, and returns a playlist only if
     * the read ends neither cancelled nor failed and the file is not stale; otherwise returns null
     * with a status recording why.
     */
    private Playlist loadPlaylist(final String playlistFileName, long maxAgeMillis) {
        Playlist p = null;
        playlistFile = new Playlist.PlaylistFile();
        if (null != playlistFile) {
            try {
                // The time is taken before the read, so a slow read does not add to the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.read(this, playlistFileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long fileAge = now - playlistFile.timestamp;
                    // With maxAge 86400000 and a file stamped 90000000 earlier, the age exceeds
                    // the limit and STALE is set; a timestamp ahead of now gives a negative age
                    // and is stale too, while a maxAge of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.playlistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Reads the stored status, so it reflects the last status any instance wrote, even after the
     * service has stopped; EXPANDING counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (PlaylistStatus.EXPANDING == playlistStatus);
    }

    /**
     * EXPANDING counts here too, since an expand can end with a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus);
    }

    /**
     * UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException for a
     * stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("briverel.quran.misharialbaghli.Podcast_1579352017_56e1f3a31d.PlaylistManager", MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }


    @Override
    public void onDestroy() {
        // a save in progress is not interrupted
        if (PlaylistStatus.SAVING != status && null != playlistFile && (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the file job above.
        if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Lets other code choose the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
