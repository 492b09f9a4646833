/*
 * Robolectric tests of the episode screen working with AudioService. They cover the track details
 * shown, play, pause, seeking by touch, rewind, stop, what happens at the end of a track under
 * each repeat mode, and up navigation. Before each test the list screen is set up and pumped, then
 * an episode screen is opened on a track index. Host gives every source a duration of 2000 ms, so
 * the times and waits below follow from it.
 */
package briverel.quran.misharialbaghli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        Robolectric.buildActivity(Podcast_1579352017_56e1f3a31d.class).setup();
        host.pump();
    }

    /**
     * Indices count from 0: open(1) shows "Episode two", "2 of 3".
     */
    private Podcast_1579352017_56e1f3a31d_Episode open(int track) {
        Intent intent = new Intent(host.app, Podcast_1579352017_56e1f3a31d_Episode.class).putExtra("TRACK_INDEX", track);
        Podcast_1579352017_56e1f3a31d_Episode screen = Robolectric.buildActivity(Podcast_1579352017_56e1f3a31d_Episode.class, intent).setup().get();
        host.pump();
        return screen;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Moves the main looper's clock forward, running the screen's position updates and the
     * player's end of track that fall due.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger put down and lifted at x on the bar, as a user's tap-drag does. */
    private static void touch(SeekBar bar, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same x and time make a tap. Half the bar's height keeps the touch on
        // the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void playStartsTheTrackAndShowsPauseAndPosition() {
        Podcast_1579352017_56e1f3a31d_Episode screen = open(1);
        View root = screen.getWindow().getDecorView();
        assertEquals("Episode two", text(root, R.id.title_text));
        assertEquals("2 of 3", text(root, R.id.track_text));
        // the feed's "Tue, 02 Jun 2026" shown as a date, not as the raw RSS text
        assertTrue(text(root, R.id.date_text), text(root, R.id.date_text).startsWith("Jun 2"));
        assertEquals("Recitation part 2.", text(root, R.id.description_text));
        // 2000 ms duration shown as "0:02".
        assertEquals("0:02", text(root, R.id.time_total));
        root.findViewById(R.id.play).performClick();
        host.pump();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(View.VISIBLE, root.findViewById(R.id.pause).getVisibility());
        // 1100 ms into playback the position is past 1 s, shown as "0:01".
        idleFor(1100);
        assertTrue(((SeekBar) root.findViewById(R.id.seekbar)).getProgress() > 0);
        assertEquals("0:01", text(root, R.id.time_current));
    }

    @Test
    public void pauseSeekBarDragRewindAndStopActOnTheService() {
        Podcast_1579352017_56e1f3a31d_Episode screen = open(1);
        View root = screen.getWindow().getDecorView();
        AudioService service = host.service(AudioService.class);
        SeekBar bar = root.findViewById(R.id.seekbar);
        click(root, R.id.play);
        idleFor(500);

        click(root, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.pause).getVisibility());

        // three quarters along the bar
        touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f);
        host.idle();
        // Three quarters of 2000 ms is about 1500, above 1000. The service seeks to exactly the
        // bar's value, and 1.5 s shows as "0:01", seconds being truncated.
        assertTrue(bar.getProgress() > 1000);
        assertEquals(bar.getProgress(), service.getPosition());
        assertEquals("0:01", text(root, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.rewind);
        host.idle();
        assertEquals(0, service.getPosition());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(root, R.id.time_current));

        click(root, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
    }

    /** AudioService at the end of a track: OFF stops after the last, ONE_TRACK repeats, ALL_TRACKS wraps. */
    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Podcast_1579352017_56e1f3a31d_Episode screen = open(2);
        View root = screen.getWindow().getDecorView();
        AudioService service = host.service(AudioService.class);

        click(root, R.id.play);
        // Index 2 is the last of three tracks. 2100 ms passes its 2 s end, and with repeat off
        // playback stops there.
        idleFor(2100);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(2, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        click(root, R.id.play);
        // With ONE_TRACK the same track starts again after its end.
        idleFor(2100);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(2, service.currentTrackIndex);

        // the replay above ends 2 s after it began, 1.9 s from here
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The 2000 ms pass the replay's end. ALL_TRACKS wraps to index 0, whose title is "Episode
        // three".
        idleFor(2000);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(0, service.currentTrackIndex);
        assertEquals("Episode three", text(root, R.id.title_text));
    }

    @Test
    public void upGoesToTheList() {
        Podcast_1579352017_56e1f3a31d_Episode screen = open(0);
        // Up starts the list activity and finishes the episode screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1579352017_56e1f3a31d.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
