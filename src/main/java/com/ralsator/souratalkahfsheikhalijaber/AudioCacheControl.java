package com.ralsator.souratalkahfsheikhalijaber;

/**
 * What the lists read from the audio cache: the saved playback position and the cache state of a
 * source.
 */
public interface AudioCacheControl {
    int getProgress(String file);

    CacheItem.CacheState getStatus(String file);

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }
}
