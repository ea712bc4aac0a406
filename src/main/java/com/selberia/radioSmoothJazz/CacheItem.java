package com.selberia.radioSmoothJazz;

/**
 * One entry of an {@link AudioCacheMap}: the URL it is kept by, the file it is downloaded to and
 * how far it was played.
 */
public class CacheItem {

    public enum CacheStatus {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    public final String key;
    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public boolean cached;
    public int position;
    public int duration;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The answer for a key the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
