package briverel.quran.misharialbaghli;

import android.os.Environment;

public class StorageUtil {

    private StorageUtil() {
    }

    /** True when external storage is mounted and writable. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
