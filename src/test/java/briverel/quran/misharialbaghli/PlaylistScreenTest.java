/*
 * Tests for the list screen's playlist manager and for the other manager: loading the saved file,
 * expanding the feed, saving, refreshing, cancelling, and a failed fetch. Results are observed
 * through the managers' local broadcasts, which the recorder turns into short strings in heard.
 * Because nothing is recorded before it runs, listen must be called before the actions whose
 * broadcasts a test checks. open keeps each screen controller in screens so closeAll can destroy
 * them, pump, and clear heard before the next phase. titles lays the RecyclerView out so the row
 * titles can be read.
 */
package briverel.quran.misharialbaghli;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The list screen's jobs with its playlist manager, and the other manager's. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Prefix shared by every extra key the managers read and write, such as STATUS and
     * FILES_RES_ID.
     */
    private static final String EXTRA = "briverel.quran.misharialbaghli.PlaylistManager.extra.";
    /**
     * The file the list screen's manager saves its playlist to; tests read it or rewrite it
     * directly.
     */
    private static final String FILE = "Podcast_1579352017_56e1f3a31d_playlist.json";
    private static final String PREFIX = Podcast_1579352017_56e1f3a31d_PlaylistManager.getActionPrefix();

    private Host host;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /** The manager broadcasts heard, as "NAME" or "NAME STATUS". */
    private final List<String> heard = new ArrayList<String>();
    private BroadcastReceiver recorder;

    @Before
    public void setUp() {
        host = new Host();
    }

    private void listen(final String prefix) {
        IntentFilter filter = new IntentFilter();
        // CATEGORY_DEFAULT is added to the filter, so the recorder hears broadcasts that carry
        // that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Skipping the prefix plus the ten characters of "broadcast." leaves the bare
                // name: "…broadcast.PLAYLIST_NOT_LOADED" carrying status NOT_FOUND is stored as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : " " + status));
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    private Podcast_1579352017_56e1f3a31d open() {
        // setup() takes the screen through its start, and the pump then lets the manager jobs it
        // started finish before titles are read.
        ActivityController<Podcast_1579352017_56e1f3a31d> screen = Robolectric.buildActivity(Podcast_1579352017_56e1f3a31d.class).setup();
        screens.add(screen);
        host.pump();
        return screen.get();
    }

    private void closeAll() {
        for (ActivityController<?> screen : screens) {
            // Controllers are taken down in lifecycle order. Clearing heard afterwards keeps the
            // broadcasts of the next open from mixing with earlier ones.
            screen.pause().stop().destroy();
        }
        screens.clear();
        host.pump();
        heard.clear();
    }

    private static RecyclerView list(Podcast_1579352017_56e1f3a31d screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without a measure and a layout the RecyclerView creates no child rows, and
        // getChildCount() would be 0; a fixed 1080 by 1920 area leaves room for all three rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> titles(Podcast_1579352017_56e1f3a31d screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<String>();
        // Only the laid-out child views are read, so this lists the visible rows in on-screen
        // order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static MenuItem refreshItem(Podcast_1579352017_56e1f3a31d screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private Intent expandIntent(Class<?> manager, String prefix) {
        // An EXPAND request addressed to the given manager class, naming the four array resources
        // the list screen's feed is built from.
        return new Intent(prefix + "action.EXPAND", null, host.app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1579352017_56e1f3a31d_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1579352017_56e1f3a31d_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1579352017_56e1f3a31d_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1579352017_56e1f3a31d_track_types);
    }

    @Test
    public void firstStartListsTheFeedAndSavesIt() throws Exception {
        listen(PREFIX);
        Podcast_1579352017_56e1f3a31d screen = open();
        // The feed's episodes are listed newest first.
        assertEquals(asList("Episode three", "Episode two", "Episode one"), titles(screen));
        // With no saved file the load reports NOT_FOUND, so the manager expands the feed and then
        // saves the result.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.app, FILE);
        // The saved file keeps the same order, so its item at index 2 is the oldest episode.
        assertEquals("Episode one", file.toPlaylist(host.app).getItem(2).title);
    }

    @Test
    public void laterStartsListTheSavedFileUntilItIsADayOld() throws Exception {
        open();
        closeAll();
        listen(PREFIX);
        assertEquals(asList("Episode three", "Episode two", "Episode one"), titles(open()));
        // A second start loads the saved file and saves it again; no expansion is heard.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        closeAll();
        Path file = host.app.getFileStreamPath(FILE).toPath();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        // Moving savedTime back 25 hours makes the file more than a day old, so the next load
        // reports STALE and the feed is expanded again.
        saved.put("savedTime", System.currentTimeMillis() - Duration.ofHours(25).toMillis());
        Files.write(file, saved.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(3, titles(open()).size());
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void refreshReExpandsWithProgressShownMeanwhile() {
        Podcast_1579352017_56e1f3a31d screen = open();
        listen(PREFIX);
        // clickMenuItem returns true when the screen handled the item; the progress view is
        // expanded before the pump lets the job run.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refreshItem(screen).isActionViewExpanded());
        host.pump();
        // Once the job has expanded and saved, the progress view collapses again.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals(3, titles(screen).size());
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsTheProgressAndKeepsTheList() {
        Podcast_1579352017_56e1f3a31d screen = open();
        listen(PREFIX);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // the refresh's own request, pointed at an array that holds no address
        Intent expand = shadowOf(host.app).getNextStartedService();
        host.app.startService(expand.putExtra(EXTRA + "FILES_RES_ID", R.array.activity_000_classes));
        host.pump();
        // The failure arrives as one ERROR with status ERROR_EXPANDING. The progress still ends
        // and the three rows already shown stay.
        assertEquals(asList("ERROR ERROR_EXPANDING"), heard);
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals(3, titles(screen).size());
    }

    @Test
    public void cancelEndsTheQueuedLoadAndExpand() {
        listen(PREFIX);
        // A current playlist is set first. The load, the expand and the cancel are all queued
        // before a single pump, so the cancel ends both earlier requests, each reported as its own
        // cancellation error, in order.
        Podcast_1579352017_56e1f3a31d_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Podcast_1579352017_56e1f3a31d/podcast_playlist_1", null).build());
        host.app.startService(Podcast_1579352017_56e1f3a31d_PlaylistManager.createLoadIntent(host.app, FILE));
        host.app.startService(expandIntent(Podcast_1579352017_56e1f3a31d_PlaylistManager.class, PREFIX));
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Podcast_1579352017_56e1f3a31d_PlaylistManager.class));
        host.pump();
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
    }

    @Test
    public void otherManagerExpandsSavesAndLoads() {
        String prefix = Audioplayer_1579352009_a52213e511_PlaylistManager.getPrefix();
        listen(prefix);
        // The loaded playlist is seeded with the same id that the PLAY request below names.
        Audioplayer_1579352009_a52213e511_PlaylistManager.setLoadedPlaylist(
                new Playlist.PlaylistExpander("Audioplayer_1579352009_a52213e511/playlist", null).build());
        // a play of that playlist waits for it, and the expanded one is handed to the player
        host.app.startService(new Intent("briverel.quran.misharialbaghli.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("briverel.quran.misharialbaghli.extra.PLAYLIST_ID", "Audioplayer_1579352009_a52213e511/playlist"));
        // FILENAME together with SAVE_AFTER_EXPANDING makes this manager write audio.json after
        // expanding, which the PLAYLIST_SAVED broadcast and the later load depend on.
        host.app.startService(expandIntent(Audioplayer_1579352009_a52213e511_PlaylistManager.class, prefix)
                .putExtra(EXTRA + "FILENAME", "audio.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.pump();
        // The waiting PLAY starts on the first item of the expanded playlist, the newest episode.
        assertEquals("Episode three", host.service(AudioService.class).getCurrentItem().title);
        // the load must come from the file
        Audioplayer_1579352009_a52213e511_PlaylistManager.setLoadedPlaylist(null);
        host.app.startService(Audioplayer_1579352009_a52213e511_PlaylistManager.createLoadIntent(host.app, "audio.json"));
        host.pump();
        // Expansion, save and the load from the file are heard in that order.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        Playlist loaded = Audioplayer_1579352009_a52213e511_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audioplayer_1579352009_a52213e511/playlist", loaded.id);
        assertEquals("Episode three", loaded.getItem(0).title);
        assertEquals(3, loaded.size());
    }

    @Test
    public void tappingARowOpensTheEpisodeOnThatTrack() {
        Podcast_1579352017_56e1f3a31d screen = open();
        // Row 1 is the second newest episode, so the episode screen must open on that track.
        list(screen).getChildAt(1).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1579352017_56e1f3a31d_Episode.class.getName(), intent.getComponent().getClassName());
        // Building the episode screen from the captured intent shows that the intent alone carries
        // the track; adding it to screens keeps it with the other controllers.
        ActivityController<Podcast_1579352017_56e1f3a31d_Episode> episode = Robolectric.buildActivity(Podcast_1579352017_56e1f3a31d_Episode.class, intent).setup();
        screens.add(episode);
        host.pump();
        assertEquals("Episode two", ((TextView) episode.get().findViewById(R.id.title_text)).getText().toString());
    }
}
