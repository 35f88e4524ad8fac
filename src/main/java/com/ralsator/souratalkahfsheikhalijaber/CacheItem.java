package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;

/**
 * One entry of an AudioCacheMap. fileName is the name of the downloaded file inside the cache
 * directory, progress the saved playback position in ms (-1 none) and time the last change, which
 * decides merges.
 */
public class CacheItem {
    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress = -1;
    public long time;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        item.time = time;
        return item;
    }

    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }
}
