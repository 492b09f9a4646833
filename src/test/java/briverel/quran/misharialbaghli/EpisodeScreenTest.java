package briverel.quran.misharialbaghli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

    private Podcast_1579352017_56e1f3a31d_Episode open(int track) {
        Intent intent = new Intent(host.app, Podcast_1579352017_56e1f3a31d_Episode.class).putExtra("TRACK_INDEX", track);
        Podcast_1579352017_56e1f3a31d_Episode screen = Robolectric.buildActivity(Podcast_1579352017_56e1f3a31d_Episode.class, intent).setup().get();
        host.pump();
        return screen;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void playStartsTheTrackAndShowsPauseAndPosition() {
        Podcast_1579352017_56e1f3a31d_Episode screen = open(1);
        View root = screen.getWindow().getDecorView();
        assertEquals("Episode two", text(root, R.id.title_text));
        assertEquals("2 of 3", text(root, R.id.track_text));
        assertEquals("0:02", text(root, R.id.time_total));
        root.findViewById(R.id.play).performClick();
        host.pump();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(View.VISIBLE, root.findViewById(R.id.pause).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(((SeekBar) root.findViewById(R.id.seekbar)).getProgress() > 0);
        assertEquals("0:01", text(root, R.id.time_current));
    }
}
