/*
 * Tests for SetRingtoneService and StreamInfoTask. SetRingtoneService copies a track into the
 * public folder for a sound type and makes the copy that type's default sound; a provider defined
 * in this file stands in the media store's place. setSound sends the same request as the list
 * screen and requires exactly one answer broadcast. defaultSound follows the default sound's uri
 * back to the file recorded in the provider. The stream tests serve a status page and check how
 * StreamInfoTask turns it, or a bad answer, into ListenerStats.
 */
package briverel.quran.misharialbaghli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class SoundAndTrackInfoTest {

    private static final String PREFIX = "briverel.quran.misharialbaghli.SetRingtoneService.";

    /**
     * The device's media store. Robolectric's own deletes single items only (a selection on the
     * collection always throws), where a device deletes the matching rows or none.
     */
    public static final class MediaStore extends ContentProvider {
        /**
         * Row ids are 1-based positions in this list; getType and defaultSound subtract 1 to find
         * a row.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // The row to delete is chosen by args[0] against the DATA column, whatever the
            // selection text says; the count removed is returned, 0 when nothing matches.
            rows.removeIf(row -> args[0].equals(row.getAsString(MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaColumns.MIME_TYPE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Host host;
    private MediaStore media;
    private final List<Intent> answers = new ArrayList<Intent>();

    @Before
    public void setUp() {
        host = new Host();
        // Registered under the authority "media", which is the authority of the MediaStore content
        // uris.
        media = Robolectric.setupContentProvider(MediaStore.class, "media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT); // as the list screen listens
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /** Asks for a sound as the list screen does; returns the service's answer. */
    private Intent setSound(String uri, String folder, int type) {
        // Clearing first makes the size check below count only the answers to this request.
        answers.clear();
        AudioItem item = new AudioItem(uri, "Episode", "", AudioItem.TrackType.AUDIO);
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.pump();
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private static void assertSet(Intent answer) {
        // On failure the service's error message becomes the assertion message.
        assertEquals(answer.getStringExtra(PREFIX + "ERROR_MESSAGE"), PREFIX + "RINGTONE_SET", answer.getAction());
    }

    /** The file of the type's default sound. */
    private File defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The authority check confirms the default points into this provider before its id is used
        // to pick a row.
        assertEquals(Media.EXTERNAL_CONTENT_URI.getAuthority(), uri.getAuthority());
        return new File(media.rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaColumns.DATA));
    }

    private static String read(File file) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so binary audio can be compared as
        // strings.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void setsEachSoundTypeToACopyOfTheTrack() throws IOException {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String track;
        // The episode is fetched from the host to give the exact bytes the copy must hold.
        try (InputStream in = new URL(PodcastHost.episodeUri(2)).openStream()) {
            track = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        for (int i = 0; i < types.length; i++) {
            assertSet(setSound(PodcastHost.episodeUri(2), "", types[i]));
            File sound = defaultSound(types[i]);
            // With an empty folder argument, each type's copy goes to that type's public folder
            // under the name 2.wav.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "2.wav"), sound);
            assertEquals(track, read(sound));
        }
    }

    @Test
    public void aDownloadedTrackIsCopiedFromTheCache() throws IOException {
        // episode 9 is not on the host: only the downloaded copy has it
        String uri = PodcastHost.episodeUri(9);
        // The cached file is placed where the cache map's directory and file-name rule put this
        // uri, so the service finds the download there.
        File cached = new File(AudioCacheMap.EMPTY.getDirectory(), AudioCacheMap.EMPTY.createFileName(uri));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "downloaded".getBytes(StandardCharsets.ISO_8859_1));
        assertSet(setSound(uri, "", RingtoneManager.TYPE_ALARM));
        assertEquals("downloaded", read(defaultSound(RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void aLocalFileIsCopied() throws IOException {
        File local = new File(Environment.getExternalStorageDirectory(), "Music/local.mp3");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "local".getBytes(StandardCharsets.ISO_8859_1));
        assertSet(setSound(local.getPath(), "", RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("local", read(defaultSound(RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void aMissingFileGivesAnErrorAndNoSound() {
        // A path that does not exist produces an ERROR answer whose message names the file; no
        // default sound is set.
        Intent answer = setSound("missing.mp3", "audio", RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", answer.getAction());
        assertTrue(answer.getStringExtra(PREFIX + "ERROR_MESSAGE").contains("missing.mp3"));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    private static ListenerStats load(String stream) {
        ListenerStats[] loaded = new ListenerStats[1];
        // The one-element array lets the callback store its result. Idling the main looper runs
        // the task's delivery, so the value is set before it is returned.
        new StreamInfoTask(stats -> loaded[0] = stats).execute(stream);
        shadowOf(Looper.getMainLooper()).idle();
        return loaded[0];
    }

    @Test
    public void streamInfoReadsTheServersStatusPage() throws IOException {
        // Port 0 makes the server take any free port, which the stream url then names.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // like a stream server: the page goes to browsers only
            boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla");
            // The fields are read in order: 12 current, 1 online, 30 peak, 100 max, 25 unique, 128
            // bitrate. Everything after the sixth comma is the title, commas included.
            byte[] body = "<html><body>12,1,30,100,25,128,Artist - Song, live</body></html>"
                    .getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(browser ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Only the stream's host and port are given; the task finds the status page from them.
            ListenerStats stats = load("http://localhost:" + server.getAddress().getPort() + "/stream;");
            assertEquals("Artist - Song, live", stats.getStreamTitle());
            assertEquals(12, stats.currentListeners);
            assertEquals(1, stats.online);
            assertEquals(30, stats.peakListeners);
            assertEquals(100, stats.maxListeners);
            assertEquals(25, stats.uniqueListeners);
            assertEquals(128, stats.bitrate);
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aBadAnswerGivesNoStatistics() {
        // the podcast host has no status page (404)
        assertSame(ListenerStats.empty(), load(PodcastHost.base() + "/live"));
        assertSame(ListenerStats.empty(), StreamInfoTask.parse("<html><body>Podcast host</body></html>"));
        assertSame(ListenerStats.empty(), StreamInfoTask.parse("12,1,30,many,25,128,Song"));
    }
}
