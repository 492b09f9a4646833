package briverel.quran.misharialbaghli;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME to that private file. Started with
 * startForegroundService, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /** Its own id, so stopping this notification leaves the download notification alone. */
    private static final int NOTIFICATION_ID = 0x5a7e0001;
    private static final String EXTRA_FILENAME = "briverel.quran.misharialbaghli.extra.FILENAME";
    private static final String BROADCAST =
            "briverel.quran.misharialbaghli.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The small notification on AudioCacheService's channel that foreground services need. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Here on the main thread rather than in onHandleIntent: each start must reach the
        // foreground in time even while earlier intents are still queued.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);

        stopForeground(true);
    }
}
