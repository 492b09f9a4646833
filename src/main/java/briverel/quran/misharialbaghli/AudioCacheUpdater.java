package briverel.quran.misharialbaghli;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (the download was
 * started for it before the service switched files) and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7e0002;
    private static final String ACTION_SET_DOWNLOADED =
            "briverel.quran.misharialbaghli.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "briverel.quran.misharialbaghli.extra.";
    private static final String BROADCAST =
            "briverel.quran.misharialbaghli.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // As in AudioCacheSaver: every startForegroundService must reach startForeground in time.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            setDownloaded(intent);
        }
        stopForeground(true);
    }

    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent answer;
        try {
            // The map in memory holds the newest entries; the file is only read when there is none.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.setFileName(key, new File(path).getName());
            AudioCacheService.putCacheMap(filename, map);
            map.write(this, filename);

            answer = new Intent(BROADCAST + "SAVED");
            answer.putExtras(intent);
        } catch (IOException e) {
            answer = new Intent(BROADCAST + "ERROR");
            answer.putExtra(EXTRA + "KEY", key);
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
