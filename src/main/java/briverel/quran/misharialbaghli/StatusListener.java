package briverel.quran.misharialbaghli;

/**
 * Told of every status change of an AudioCacheMap entry; key is the entry's remote address.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState state);
}
