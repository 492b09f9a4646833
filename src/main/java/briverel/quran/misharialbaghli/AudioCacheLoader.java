package briverel.quran.misharialbaghli;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService and reports the outcome.
 * FILENAME and MERGE_AND_DELETE go back with the answer so the service can tell a preload from a
 * load.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "briverel.quran.misharialbaghli.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "briverel.quran.misharialbaghli.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "briverel.quran.misharialbaghli.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        answer.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
