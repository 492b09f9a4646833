package briverel.quran.misharialbaghli;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from its server's status page "/7.html" (SHOUTcast
 * v1), whose body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle". Anything else gives ListenerStats.empty().
 */
public class StreamInfoTask extends MetadataTask<String> {

    private static final int TIMEOUT_MS = 10000;
    // The page is a single short line; a server that sends more is not answering with it.
    private static final int MAX_PAGE_CHARS = 4096;

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... streams) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streams[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server sends the page only to browsers; other clients get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ListenerStats.empty();
            }
            StringBuilder html = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "ISO-8859-1");
            try {
                char[] buffer = new char[1024];
                int count;
                while ( (html.length() < MAX_PAGE_CHARS) && ((count = reader.read(buffer)) != -1) ) {
                    html.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            return parse(html.toString());
        } catch (IOException e) {
            return ListenerStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Parses the status page, ListenerStats.empty() when it is not one. */
    static ListenerStats parse(String html) {
        // The numbers and the title are the only text of the page; the title may hold commas.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ListenerStats.empty();
        }
        try {
            ListenerStats stats = new ListenerStats(fields[6].trim());
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            return stats;
        } catch (NumberFormatException e) {
            return ListenerStats.empty();
        }
    }
}
