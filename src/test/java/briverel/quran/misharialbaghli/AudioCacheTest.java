/*
 * Robolectric tests of the audio cache, driven through the episode and list screens or through
 * AudioCacheService and AudioCacheMap directly. They cover download, cancel and delete, saving the
 * map to an app file and loading it back with a preloaded map merged in, when saves happen, failed
 * downloads, and the map's eviction and merge rules. Each test gets a new Host, which clears
 * process statics and creates the cache service. After each step the test calls host.pump(), which
 * runs the services the app started until none is left, so the assertions that follow see finished
 * work.
 */
package briverel.quran.misharialbaghli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * App-private file the cache service saves its map to; tests delete it to see whether a later
     * save writes it again.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Map file the list screen merges into the cache and then deletes, as the save-and-load test
     * checks.
     */
    private static final String PRELOAD_FILE = "Podcast_1579352017_56e1f3a31d_cache.dat";
    /** Track 2 of the list ("Episode one"). */
    private static final String EPISODE = PodcastHost.episodeUri(1);

    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        host = new Host();
        cache = host.service(AudioCacheService.class);
    }

    /**
     * setup() runs the activity up to resumed, and the pump lets the services the list started
     * finish their work before the test goes on.
     */
    private ActivityController<Podcast_1579352017_56e1f3a31d> openList() {
        ActivityController<Podcast_1579352017_56e1f3a31d> list =
                Robolectric.buildActivity(Podcast_1579352017_56e1f3a31d.class).setup();
        host.pump();
        return list;
    }

    /** The episode screen on "Episode one", with download chosen on the preferences screen. */
    private Podcast_1579352017_56e1f3a31d_Episode openEpisodeInDownloadMode() {
        // The mode has to be set before the episode screen opens.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ((ListPreference) preferences.findPreference("player_mode")).setValue("DOWNLOAD");
        openList();
        // Index 2 is the entry whose address is EPISODE, as the constant's comment gives it.
        Intent intent = new Intent(host.app, Podcast_1579352017_56e1f3a31d_Episode.class).putExtra("TRACK_INDEX", 2);
        Podcast_1579352017_56e1f3a31d_Episode screen =
                Robolectric.buildActivity(Podcast_1579352017_56e1f3a31d_Episode.class, intent).setup().get();
        host.pump();
        return screen;
    }

    private static String status(Podcast_1579352017_56e1f3a31d_Episode screen) {
        return ((TextView) screen.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void playInDownloadModeDownloadsShowsProgressThenPlaysTheCopy() {
        final Podcast_1579352017_56e1f3a31d_Episode screen = openEpisodeInDownloadMode();
        final List<String> shown = new ArrayList<String>();
        // registered after the screen's receiver, so it sees what the screen made of each step
        IntentFilter filter = new IntentFilter("briverel.quran.misharialbaghli.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(status(screen));
            }
        }, filter);

        screen.findViewById(R.id.play).performClick();
        host.pump();
        // Exactly one progress broadcast arrives, and by then the screen already shows the full
        // size.
        assertEquals(Arrays.asList("Downloading 16.04 kB of 16.04 kB"), shown);
        // The copy on disk has the full length the podcast host serves for the episode.
        assertEquals(44 + 8000 * PodcastHost.SECONDS, new File(cache.getFilePath(EPISODE)).length());
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        // Shows that playback switched to the downloaded copy.
        assertTrue(player.isPlayingLocalFile());
    }

    @Test
    public void cancelStopsTheDownload() {
        Podcast_1579352017_56e1f3a31d_Episode screen = openEpisodeInDownloadMode();
        screen.findViewById(R.id.play).performClick();
        // No pump runs between play and cancel, so the cancel reaches the cache while the download
        // is only requested; no file may be left behind.
        screen.onContextItemSelected(new RoboMenuItem(13));
        host.pump();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(EPISODE));
        assertEquals("Download cancelled", status(screen));
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFileAndSaysSo() {
        Podcast_1579352017_56e1f3a31d_Episode screen = openEpisodeInDownloadMode();
        // Context item 12 leaves a copy on disk, which the next lines check before item 19 removes
        // it.
        screen.onContextItemSelected(new RoboMenuItem(12));
        host.pump();
        File copy = new File(cache.getFilePath(EPISODE));
        assertTrue(copy.exists());

        screen.onContextItemSelected(new RoboMenuItem(19));
        host.pump();
        assertFalse(copy.exists());
        assertFalse(cache.isCached(EPISODE));
        assertEquals("Deleted", status(screen));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheIsSavedAndLoadedBackWithThePreloadedFileMergedAndRemoved() throws IOException {
        String old = PodcastHost.base() + "/old.wav";
        // Capacity 10 and no removal listener. The entry is marked cached and written under the
        // preload file's name.
        AudioCacheMap preload = new AudioCacheMap(10, null);
        preload.setFileName(old, "old.wav");
        preload.setCached(old, true);
        preload.write(host.app, PRELOAD_FILE);

        openList(); // selects the cache file and preloads the list's own
        assertTrue(cache.isCached(old));
        // The merge uses up the preload file.
        assertFalse(host.app.getFileStreamPath(PRELOAD_FILE).exists());

        cache.download(EPISODE, false);
        host.pump();
        // Destroying the service writes the map to CACHE_FILE, which the second instance reads.
        cache.onDestroy();
        host.pump();
        // as in a new process, only the file is left
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // Selecting the same file name loads the saved map. The merged entry keeps its file name,
        // now under the second instance's cache directory.
        second.selectCache(CACHE_FILE);
        host.pump();
        assertTrue(second.isCached(EPISODE));
        assertEquals(second.getCacheDirectory() + "/old.wav", second.getFilePath(old));
    }

    @Test
    public void aDownloadOfACachedEpisodeIsNotCountedSoTheNextDownloadsEndSavesTheCache() {
        openList();
        cache.download(EPISODE, false);
        host.pump();
        File saved = host.app.getFileStreamPath(CACHE_FILE);
        // With the saved file gone, its reappearance shows that a later save happened.
        assertTrue(saved.delete());

        cache.download(EPISODE, false); // already cached: no download starts
        String next = PodcastHost.episodeUri(2);
        // Only this request really downloads; once it ends the map must be saved again.
        cache.download(next, false);
        host.pump();
        assertTrue(cache.isCached(next));
        assertTrue(saved.exists());
    }

    @Test
    public void aStatusChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws InterruptedException {
        openList();
        cache.download(EPISODE, false);
        host.pump();
        cache.setStatus(EPISODE, CacheItem.CacheState.STOPPED);
        // The save is requested while the status is STOPPED. The short sleep lets the saver start
        // before the status changes again.
        AudioCacheService.requestSaveCache(host.app, cache);
        Thread.sleep(5);
        // A change made after the saver took its copy must leave the map marked unsaved, so the
        // second request below writes the file again.
        cache.setStatus(EPISODE, CacheItem.CacheState.PAUSED); // before the saver reports
        host.pump();
        File saved = host.app.getFileStreamPath(CACHE_FILE);
        assertTrue(saved.delete());

        AudioCacheService.requestSaveCache(host.app, cache);
        host.pump();
        assertTrue(saved.exists());
    }

    @Test
    public void failedOrRefusedDownloadEndsInError() {
        // Nothing is served at this address; the host's root page below is answered but is not
        // audio.
        String missing = PodcastHost.base() + "/episodes/9.wav";
        String page = PodcastHost.base() + "/";
        cache.download(missing, false);
        cache.download(page, false);
        host.pump();
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
        assertFalse(cache.isCached(page));
        // Neither failure may leave a partial file in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void listSyncUnpinsADownloadWhoseFileIsGone() {
        ActivityController<Podcast_1579352017_56e1f3a31d> list = openList();
        cache.download(EPISODE, false);
        host.pump();
        assertTrue(new File(cache.getFilePath(EPISODE)).delete());

        // back to the list: binding the cache again runs the sync
        list.pause().stop().restart().resume();
        host.pump();
        assertFalse(cache.isCached(EPISODE));
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedEntryPastItsCapacityWithItsFile() throws IOException {
        final List<String> reported = new ArrayList<String>();
        // Capacity 2. The listener records key and success for each entry dropped with its file.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> reported.add(key + " " + success));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        // Real files, so eviction has something to delete and reports success.
        for (String key : new String[] {"a", "b", "c"}) {
            assertTrue(new File(dir, key).createNewFile());
        }
        map.setFileName("a", "a");
        map.setFileName("b", "b");
        map.getItem("a"); // "b" is now the least recently used
        // The third entry goes past capacity 2, so "b" and its file are dropped and reported once.
        map.setFileName("c", "c");
        assertFalse(map.contains("b"));
        assertFalse(new File(dir, "b").exists());
        assertEquals(Arrays.asList("b true"), reported);
        assertTrue(map.contains("a") && map.contains("c") && new File(dir, "a").exists());
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesWhereTheyHoldSomething() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        mine.setFileName("k", "k.wav");
        mine.setCached("k", true);
        mine.setStatus("k", CacheItem.CacheState.DOWNLOADED);
        mine.setProgress("k", 500);
        theirs.setProgress("k", 700); // only a saved position
        mine.setFileName("l", "old.wav");
        theirs.setFileName("l", "new.wav");
        // "k" keeps its file name, availability and state, which "theirs" lacks, but takes
        // progress 700. "l" takes "new.wav" because the other map holds a file name for it.
        mine.merge(theirs);
        CacheItem k = mine.getItem("k");
        assertEquals("k.wav", k.fileName);
        assertTrue(k.available);
        assertEquals(CacheItem.CacheState.DOWNLOADED, k.state);
        assertEquals(700, k.progress);
        assertEquals("new.wav", mine.getItem("l").fileName);
    }
}
