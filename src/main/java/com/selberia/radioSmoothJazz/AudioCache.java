package com.selberia.radioSmoothJazz;

/**
 * A cache of downloaded audio files, kept by URL.
 */
public interface AudioCache {

    /**
     * Hears every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
