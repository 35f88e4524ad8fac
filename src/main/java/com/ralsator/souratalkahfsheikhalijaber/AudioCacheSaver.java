package com.ralsator.souratalkahfsheikhalijaber;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService put in its table under FILENAME to that private file,
 * then broadcasts SAVED or ERROR with the request's extras. Runs in the foreground, as it is
 * started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.ralsator.souratalkahfsheikhalijaber.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The notification of the cache file writers, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }
}
