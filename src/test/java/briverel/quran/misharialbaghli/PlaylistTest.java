/*
 * Tests for the rules the playlist jobs build on. They cover next and previous under each repeat
 * mode and under shuffle, and the playlist file's round trip with its two kinds of read failure.
 * They also cover the expander turning a feed entry into episodes, duration parsing, and
 * DateParser's accepted and refused forms. tracks(count) builds a playlist of count items pointing
 * at host episodes 1 to count.
 */
package briverel.quran.misharialbaghli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;

import podcasthost.PodcastHost;

/** The rules the playlist jobs rest on: track order, the playlist file, the feed and its dates. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = PodcastHost.episodeUri(i + 1);
            titles[i] = "Track " + i;
        }
        // Empty description and type arrays are passed; these items are added as plain tracks, not
        // as a feed to expand.
        return new Playlist.PlaylistExpander("Screen/playlist", "name").addTracks(files, titles, new String[0], new String[0]).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.previous());
        playlist.setCurrentIndex(2);
        // With repeat OFF, finishing the last track yields -1: there is no next track.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: a completed last track leads to 0, and previous from 0 leads
        // back to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 when it completes, but a manual next still moves on, wrapping
        // to 0.
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        Playlist playlist = tracks(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        boolean[] seen = new boolean[3];
        // Sixty manual moves with three tracks: each must leave the current track, land on a valid
        // index and become current, and together they must reach every index.
        for (int i = 0; i < 60; i++) {
            int before = playlist.getCurrentIndex();
            int index = playlist.next(Playlist.AdvanceReason.MANUAL);
            assertTrue(index != before && playlist.isValidIndex(index));
            assertEquals(index, playlist.getCurrentIndex());
            seen[index] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void playlistFileKeepsThePlaylistAndItsSaveTime() throws IOException {
        Playlist playlist = tracks(2);
        playlist.title = "Title";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        playlist.getItem(1).duration = 125;
        playlist.getItem(1).date = "Tue, 02 Jun 2026 08:00:00 +0000";
        // The time taken before writing bounds the saved timestamp from below, and the time after
        // reading bounds it from above.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).write(context, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, "p.json");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist read = file.toPlaylist(context);
        // matches compares the items; the fields checked after it are the ones the file must keep
        // as well.
        assertTrue(read.matches(playlist));
        assertEquals("Title", read.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(125, read.getItem(1).duration);
        assertEquals("Tue, 02 Jun 2026 08:00:00 +0000", read.getItem(1).date);

        try {
            new Playlist.PlaylistFile().read(context, "missing.json");
            fail("a missing file must be told apart");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A truncated JSON document: the file exists but cannot be parsed.
            out.write("{\"playlist\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        try {
            bad.read(context, "bad.json");
            fail("unreadable contents must fail");
        } catch (FileNotFoundException e) {
            fail("unreadable contents are no missing file");
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void expanderListsTheFeedsEpisodesOrFailsWithoutIt() {
        Host.startPodcastHost();
        String[] podcast = {"podcast"};
        // The type "podcast" marks the single entry as a feed, which expands into the three
        // episodes the host serves.
        Playlist playlist = new Playlist.PlaylistExpander("Screen/playlist", "name")
                .addTracks(new String[] {PodcastHost.base() + "/feed.xml"}, new String[] {"Podcast"}, new String[] {""}, podcast).build();
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("Episode three", first.title);
        assertEquals(PodcastHost.episodeUri(3), first.uri);
        assertEquals("Recitation part 3.", first.description);
        assertEquals("Wed, 03 Jun 2026 08:00:00 +0000", first.date);
        assertEquals(2, first.duration);
        assertEquals("Stand-in podcast", playlist.title);
        assertEquals("Stand-in host", playlist.author);
        // Hours, minutes and seconds: 1×3600 + 2×60 + 3 = 3723. Text that is not a duration gives
        // 0.
        assertEquals(3723, Playlist.PlaylistExpander.parseDuration("1:02:03"));
        assertEquals(0, Playlist.PlaylistExpander.parseDuration("n/a"));

        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Screen/playlist", "name")
                .addTracks(new String[] {PodcastHost.base() + "/missing.xml"}, new String[] {""}, new String[] {""}, podcast);
        // A feed that cannot be fetched makes build() return null, not an empty playlist.
        assertNull(missing.build());
    }

    @Test
    public void dateParserReadsFeedDatesAndRefusesOthers() {
        long june3 = Instant.parse("2026-06-03T08:00:00Z").toEpochMilli();
        // Each accepted form below denotes the same instant. Surrounding spaces are trimmed, GMT
        // is read as an offset, and 10:00 at +0200 is 08:00 UTC.
        assertEquals(june3, DateParser.parse(" Wed, 03 Jun 2026 08:00:00 +0000 ").getTime());
        assertEquals(june3, DateParser.parse("Wed, 3 Jun 2026 08:00:00 GMT").getTime());
        assertEquals(june3, DateParser.parse("Wed, 3 Jun 2026 10:00 +0200").getTime());
        assertEquals(june3, DateParser.parse("3 Jun 2026 08:00:00 +0000").getTime());
        assertEquals(june3, DateParser.parse("2026-06-03T08:00:00Z").getTime());
        // A date with no time of day is still accepted.
        assertNotNull(DateParser.parse("2026-06-03"));
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("yesterday"));
        // A day that does not exist in its month and a month 13 are refused rather than rolled
        // over into a later date.
        assertNull(DateParser.parse("Mon, 30 Feb 2026 08:00:00 +0000"));
        assertNull(DateParser.parse("2026-13-01"));
    }
}
