package briverel.quran.misharialbaghli;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * folder of that type, registers the copy with the media store and sets it as the default.
 * Answers with RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "briverel.quran.misharialbaghli.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    // Used when the name tells nothing; podcast episodes are mostly MP3.
    private static final String DEFAULT_MIME_TYPE = "audio/mpeg";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        directory.mkdirs();
        File target = new File(directory, getFileName(item));
        try {
            copy(openAudio(item, folder), target);
        } catch (IOException e) {
            // A half-written copy is no sound; leave none behind.
            target.delete();
            sendError("Could not copy " + item.uri + ": " + e);
            return;
        }
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(target, item, type));
        } catch (SecurityException | IllegalArgumentException e) {
            sendError("Could not register " + target + ": " + e);
            return;
        }
        send(new Intent(ACTION_RINGTONE_SET));
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The copy keeps the name of the track's file, so the sound picker shows its extension. */
    private static String getFileName(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        return ( (name != null) && (name.length() > 0) ) ? name : item.title;
    }

    /** The downloaded copy if there is one, else the packaged asset or local file, else the remote file. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            File cached = new File(AudioCacheMap.EMPTY.getDirectory(),
              AudioCacheMap.EMPTY.createFileName(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        if (item.isAsset()) {
            String name = item.uri;
            if ( (folder != null) && !"".equals(folder) ) {
                name = folder + "/" + name;
            }
            return getAssets().open(name);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Registers the copy as a sound of the given type and returns its media store Uri. */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : DEFAULT_MIME_TYPE);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Setting the same track again replaces its entry instead of adding a second one.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(contentUri, values);
        return (uri != null) ? uri : Uri.fromFile(file);
    }

    private void sendError(String message) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
