package briverel.quran.misharialbaghli;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time. Every broadcast carries the extras the
 * download was started with, so the receivers get AUTOPLAY, AUDIO_CACHE_FILENAME and the rest
 * back.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL =
            "briverel.quran.misharialbaghli.FileDownloader.action.CANCEL";
    private static final String EXTRA = "briverel.quran.misharialbaghli.extra.";
    private static final String BROADCAST =
            "briverel.quran.misharialbaghli.FileDownloader.broadcast.";
    /** Progress goes out at most once per this many bytes. */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Addresses to cancel. Marked on the main thread, so a cancel reaches the download running on
     * the worker thread and the ones queued behind it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The cancel is queued too, so the service still stops once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has run by now; later ones must not see it.
            cancelled.remove(uri);
            return;
        }
        if (cancelled.contains(uri)) {
            send(intent, "CANCELLED");
            return;
        }

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(intent, "DOWNLOADED");
            return;
        }

        send(intent, "DOWNLOADING");
        // The whole file only appears under TO_PATH once complete, so an existing TO_PATH is
        // always a finished download.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // A server answering with a web page (a login or error page) is not the audio file.
            String type = connection.getContentType();
            ArrayList<String> refused =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    if (type.startsWith(mimeType)) {
                        sendError(intent, "Unacceptable content type: " + type);
                        return;
                    }
                }
            }

            // -1 when unknown; an int is enough for an episode's size
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        sendProgress(intent, done, total);
                        reported = done;
                    }
                }
            }
            if (cancelled.contains(uri)) {
                part.delete();
                send(intent, "CANCELLED");
                return;
            }
            sendProgress(intent, done, total);

            if (!part.renameTo(file)) {
                part.delete();
                sendError(intent, "Cannot rename " + part.getPath());
                return;
            }
            send(intent, "DOWNLOADED");
        } catch (IOException e) {
            part.delete();
            sendError(intent, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent answer(Intent start, String result) {
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(start);
        return answer;
    }

    private void send(Intent start, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(start, result));
    }

    private void sendProgress(Intent start, long done, long total) {
        Intent answer = answer(start, "PROGRESS");
        answer.putExtra(EXTRA + "PROGRESS_BYTES", done);
        answer.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void sendError(Intent start, String message) {
        Intent answer = answer(start, "ERROR");
        answer.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
