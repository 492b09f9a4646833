package briverel.quran.misharialbaghli;

import android.content.Context;

/**
 * One entry of the download cache, keyed by the episode's remote address. available is the
 * cached flag: the file at fileName, in the cache directory, holds the whole download.
 */
public class CacheItem {

    public enum CacheState {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textResId;

        CacheState(int textResId) {
            this.textResId = textResId;
        }

        /** The status line shown for this state; NONE shows nothing. */
        public String getText(Context context) {
            return (textResId == 0) ? "" : context.getString(textResId);
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean available;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The saved playback position in milliseconds, -1 when none was saved. */
    public int progress = -1;

    /** Stands in for a missing entry; it must not be changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
