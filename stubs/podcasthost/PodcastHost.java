/*
 * Stand-in podcast host: a small HTTP server on this machine that takes the place of the real
 * podcast's server, which can't be had here. It serves an RSS feed of a few episodes at /feed.xml
 * and each episode's audio at /episodes/<n>.wav (a short tone generated here), plus a plain HTML
 * page at / (what a web server answers where no audio is). Anything else is 404.
 * The app's feed address, the first entry of the track files array in
 * src/main/res/values/arrays.xml, points at http://localhost:18765/feed.xml.
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PodcastHost {

    public static final int PORT = 18765;
    public static final String[] TITLES = {"Episode one", "Episode two", "Episode three"};
    /** Seconds of tone in each episode's audio. */
    public static final int SECONDS = 2;

    private static final String[] DAYS = {"Mon", "Tue", "Wed"};
    private static final int SAMPLE_RATE = 8000;
    private static final Pattern EPISODE = Pattern.compile("/episodes/([1-9][0-9]*)\\.wav");

    private final HttpServer server;

    private PodcastHost(HttpServer server) {
        this.server = server;
    }

    public static PodcastHost start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(PORT), 0);
        server.createContext("/", PodcastHost::handle);
        server.start();
        return new PodcastHost(server);
    }

    public void stop() {
        server.stop(0);
    }

    public static String base() {
        return "http://localhost:" + PORT;
    }

    public static String episodeUri(int n) {
        return base() + "/episodes/" + n + ".wav";
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher episode = EPISODE.matcher(path);
        if ("/feed.xml".equals(path)) {
            reply(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
        } else if (episode.matches() && Integer.parseInt(episode.group(1)) <= TITLES.length) {
            reply(exchange, 200, "audio/wav", tone(220 * Integer.parseInt(episode.group(1))));
        } else if ("/".equals(path)) {
            reply(exchange, 200, "text/html", "<html><body>Podcast host</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Newest episode first, as feeds list them. */
    static String feed() {
        StringBuilder items = new StringBuilder();
        for (int n = TITLES.length; n >= 1; n--) {
            items.append("<item><title>").append(TITLES[n - 1]).append("</title>")
                    .append("<description>Recitation part ").append(n).append(".</description>")
                    .append("<pubDate>").append(DAYS[n - 1]).append(", 0").append(n).append(" Jun 2026 08:00:00 +0000</pubDate>")
                    .append("<itunes:duration>0:0").append(SECONDS).append("</itunes:duration>")
                    .append("<enclosure url=\"").append(episodeUri(n)).append("\" length=\"")
                    .append(44 + SAMPLE_RATE * SECONDS).append("\" type=\"audio/wav\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Stand-in podcast</title><description>Episodes served on this machine.</description>"
                + "<link>" + base() + "/</link><language>en</language>"
                + "<lastBuildDate>Wed, 03 Jun 2026 08:00:00 +0000</lastBuildDate>"
                + "<category>Religion</category><itunes:author>Stand-in host</itunes:author>"
                + items + "</channel></rss>";
    }

    /** A sine tone as 8-bit mono PCM in a WAV file. */
    static byte[] tone(int hertz) {
        int samples = SAMPLE_RATE * SECONDS;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE);
        writeShort(out, 1);
        writeShort(out, 8);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (100 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xffff);
        writeShort(out, value >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Podcast host serving " + base() + "/feed.xml");
    }
}
