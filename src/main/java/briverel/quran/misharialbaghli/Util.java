package briverel.quran.misharialbaghli;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes, and the units of the download progress bar.
 */
public final class Util {

    private Util() {
    }

    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /** "m:ss", or "h:mm:ss" from an hour up; Latin digits, like the "0:00" the screens write. */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a format such as "%1$s" with the size in the user's units. */
    public static String formatByteSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Fills a format such as "%1$s of %2$s" with the two sizes. */
    public static String formatByteProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
    }

    /** KiB: a ProgressBar takes an int, which bytes of a large file would overflow. */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
