package com.ralsator.souratalkahfsheikhalijaber;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file FILENAME from private storage into a new AudioCacheMap, puts it in
 * AudioCacheService's table and then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras. Requests are handled one at a time, in order.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.ralsator.souratalkahfsheikhalijaber.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename, AudioCacheService.getCacheCapacity());
            if (map != null) {
                AudioCacheService.putCacheMap(filename, map);
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
