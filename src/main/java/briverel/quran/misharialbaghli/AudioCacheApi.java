package briverel.quran.misharialbaghli;

/**
 * What the track list reads of the download cache: each track's status and saved position.
 * AudioCacheService implements it and the list screen hands the bound service to its adapter.
 */
public interface AudioCacheApi {

    CacheItem.CacheState getStatus(String key);

    int getProgress(String key);
}
