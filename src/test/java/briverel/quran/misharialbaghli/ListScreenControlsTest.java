/*
 * Robolectric tests that work the list screen's controls and check the AudioService state each one
 * leaves behind. The controls covered are the control bar buttons, each track's long-press menu,
 * the repeat button and options menu, and a play PendingIntent. setUp builds the screen, pumps the
 * host and only then fetches the service from it. Every action the helpers perform is followed by
 * host.pump(), so the intents the screen sends are handled before any assertion reads the service.
 */
package briverel.quran.misharialbaghli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class ListScreenControlsTest {

    // the list screen's context menu groups
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;

    private Host host;
    private Podcast_1579352017_56e1f3a31d screen;
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        screen = Robolectric.buildActivity(Podcast_1579352017_56e1f3a31d.class).setup().get();
        // Pumping before the lookup lets the work queued by the screen's setup run, so the service
        // fetched next is the one that screen started.
        host.pump();
        service = host.service(AudioService.class);
    }

    /**
     * The pump after the click is what makes the assertions see the service's new state, not the
     * state before the click's intent was handled.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /** The long-press menu of a track, as the row builds it: the item of the group, or null. */
    private MenuItem menuItem(int track, int group) {
        // A new builder on each call lets the menu reflect the player state at this moment;
        // populateContextMenu is called directly instead of simulating a long press.
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.populateContextMenu(menu, track);
        // The first item of the wanted group is returned. A null result means the row did not
        // offer that option, which the tests use to check hidden items.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int track, int group) {
        MenuItem item = menuItem(track, group);
        // Failing here names the group and track, so a hidden option is reported clearly instead
        // of as a null passed on to onContextItemSelected.
        assertNotNull("menu group " + group + " of track " + track, item);
        screen.onContextItemSelected(item);
        host.pump();
    }

    /**
     * Both state and index are checked, because next, prev and the menu can leave the state
     * unchanged while moving the track.
     */
    private void assertPlayer(AudioService.PlayerState state, int track) {
        assertEquals(state, service.getState());
        assertEquals(track, service.currentTrackIndex);
    }

    @Test
    public void controlsBarDrivesTheService() {
        click(R.id.play);
        assertPlayer(AudioService.PlayerState.Playing, 0);
        // the position broadcasts move the time beside the title and the bar
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // Next and then prev from track 0 land back on 0, and playback stays Playing across both
        // moves.
        click(R.id.next);
        assertPlayer(AudioService.PlayerState.Playing, 1);
        click(R.id.prev);
        assertPlayer(AudioService.PlayerState.Playing, 0);
        // Pause keeps the index, so the following play resumes track 0 rather than starting
        // another track.
        click(R.id.pause);
        assertPlayer(AudioService.PlayerState.Paused, 0);
        click(R.id.play);
        assertPlayer(AudioService.PlayerState.Playing, 0);
        click(R.id.stop);
        assertPlayer(AudioService.PlayerState.Stopped, 0);
    }

    @Test
    public void contextMenuPlaysPausesAndStopsTheTrack() {
        // Streaming is the option offered for a track that has not been downloaded; it starts
        // playback of track 1.
        select(1, STREAM);
        assertPlayer(AudioService.PlayerState.Playing, 1);
        assertTrue(service.isStreaming());
        // pause and stop are offered for the track that plays only
        assertNull(menuItem(0, PAUSE));
        assertNull(menuItem(0, STOP));
        // Once track 1 is paused, its menu no longer offers Pause, though Stop is still selected
        // from it below.
        select(1, PAUSE);
        assertPlayer(AudioService.PlayerState.Paused, 1);
        assertNull(menuItem(1, PAUSE));
        select(1, STOP);
        assertPlayer(AudioService.PlayerState.Stopped, 1);

        // a downloaded episode offers Play, and the service plays the downloaded copy
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.download(PodcastHost.episodeUri(1), false);
        host.pump();
        assertNull(menuItem(2, STREAM));
        select(2, PLAY);
        assertPlayer(AudioService.PlayerState.Playing, 2);
        assertTrue(service.isPlayingLocalFile());
    }

    @Test
    public void repeatButtonAndMenuSetTheServiceRepeatMode() {
        // Each press advances the mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
        // toast naming the new mode.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // The options items set a mode outright, whatever the current one, unlike the cycling
        // button.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    /** AudioService: a PLAY naming a playlist it does not hold has the manager load it, then plays. */
    @Test
    public void playForAnAbsentPlaylistLoadsItThenPlays() throws PendingIntent.CanceledException {
        // The shown playlist is kept so its id can be compared once the service has loaded its own
        // copy.
        Playlist shown = service.getPlaylist();
        // as after the service was started anew
        service.setPlaylist(null);
        // The PendingIntent is sent as a notification would send it, naming track 1 and its title.
        Podcast_1579352017_56e1f3a31d.createPlayPendingIntent(host.app, shown, 1, "Episode two", RequestCodes.next()).send();
        host.pump();
        assertPlayer(AudioService.PlayerState.Playing, 1);
        // A different object with the same id shows the service had the playlist loaded again, not
        // handed the screen's instance.
        assertNotSame(shown, service.getPlaylist());
        assertEquals(shown.id, service.getPlaylist().id);
        assertEquals("Episode two", service.getCurrentItem().title);
    }
}
