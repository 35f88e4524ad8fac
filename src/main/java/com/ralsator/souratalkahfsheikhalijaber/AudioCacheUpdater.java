package com.ralsator.souratalkahfsheikhalijaber;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one: in its map if it is in memory,
 * otherwise in the stored file. Then it saves that file and broadcasts SAVED or ERROR with the
 * request's extras. Runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralsator.souratalkahfsheikhalijaber.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ralsator.souratalkahfsheikhalijaber.extra.KEY";
    private static final String EXTRA_PATH = "com.ralsator.souratalkahfsheikhalijaber.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            int capacity = AudioCacheService.getCacheCapacity();
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheMap.load(this, filename, capacity);
            }
            if (map == null) {
                map = new AudioCacheMap(capacity, null);
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
