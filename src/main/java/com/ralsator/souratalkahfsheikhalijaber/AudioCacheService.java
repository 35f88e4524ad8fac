/*
 * Runs a long-lived service that keeps an in-memory map from audio source URIs to cache entries.
 * It hands the actual work to other services: downloads go to FileDownloader, map loads to
 * AudioCacheLoader, map saves to AudioCacheSaver, and cross-file download records to
 * AudioCacheUpdater. Four inner receivers listen for those services' local broadcasts and update
 * the shared state. That state is the active map, the pending-download set, a foreground counter,
 * the loading, saving and current file names, and two timestamps. Every status change stamps
 * lastChangeTime and is re-broadcast, a successful save stamps lastSaveTime, and saveIfChanged
 * writes only when the first is newer. A static registry lets the map for each cache-file name
 * outlive a single service instance.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl by delegating to the active map in cache. Once onDestroy has set
 * cache to null, the public getters return neutral defaults (-1, NONE, an empty item, "" or false)
 * and the setters do nothing, instead of throwing.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Actions this service accepts in onStartCommand. ACTION_SET_DOWNLOADED and
     * ACTION_CANCEL_DOWNLOAD are sent to AudioCacheUpdater and FileDownloader rather than handled
     * here.
     */
    private static final String ACTION_START = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.START";
    private static final String ACTION_SET_ITEM = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DELETE";
    private static final String ACTION_SAVE_CACHE = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_DOWNLOADED = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL_DOWNLOAD = "com.ralsator.souratalkahfsheikhalijaber.FileDownloader.action.CANCEL";
    /**
     * Extra keys used both in intents this service sends and in broadcasts its receivers read back
     * from the helper services, so each key must match on both sides.
     */
    private static final String EXTRA_FROM_URI = "com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ralsator.souratalkahfsheikhalijaber.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralsator.souratalkahfsheikhalijaber.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralsator.souratalkahfsheikhalijaber.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.ralsator.souratalkahfsheikhalijaber.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.ralsator.souratalkahfsheikhalijaber.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ralsator.souratalkahfsheikhalijaber.extra.TOTAL_BYTES";
    private static final String EXTRA_STATUS = "com.ralsator.souratalkahfsheikhalijaber.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralsator.souratalkahfsheikhalijaber.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILE = "com.ralsator.souratalkahfsheikhalijaber.extra.FILE";
    private static final String EXTRA_AUTOPLAY = "com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralsator.souratalkahfsheikhalijaber.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_FILENAME = "com.ralsator.souratalkahfsheikhalijaber.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.ralsator.souratalkahfsheikhalijaber.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_KEY = "com.ralsator.souratalkahfsheikhalijaber.extra.KEY";
    private static final String EXTRA_PATH = "com.ralsator.souratalkahfsheikhalijaber.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ralsator.souratalkahfsheikhalijaber.extra.MERGE_AND_DELETE";
    private static final String EXTRA_TIMESTAMP = "com.ralsator.souratalkahfsheikhalijaber.extra.TIMESTAMP";
    /**
     * Local broadcasts this service sends to its listeners. All are sent with CATEGORY_DEFAULT
     * through broadcastManager.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DOWNLOADING = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DELETED = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_LOADED = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.CANCELLED";
    /**
     * Broadcast actions from the helper services that onCreate registers the four inner receivers
     * for. Each group feeds exactly one receiver.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.ERROR";
    private static final String SAVER_SAVED = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_SAVED = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.ralsator.souratalkahfsheikhalijaber.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Channel used by getNotificationBuilder; onCreate creates it on Android O and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Capacity passed to each AudioCacheMap
     */
    private static final int MAX_CAPACITY = 1024;
    /**
     * SharedPreferences file that holds the "notfound_" flags written by markNotFound and read by
     * isNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Sources handed to FileDownloader whose end has not been seen yet. The set is created lazily
     * by addPending and set back to null whenever the last entry is removed, so every reader must
     * allow null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads that still hold the foreground notification.
     * startForegroundNotification raises it, and each end event for a pending source lowers it.
     * When it reaches zero the service saves if changed and leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Both timestamps come from System.currentTimeMillis. lastChangeTime is stamped by
     * statusBroadcaster and by successful loads; lastSaveTime is stamped only by a successful
     * save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * loadingFile and savingFile hold the name of the load or save in flight. They stop a second
     * request for the same name and let the receivers ignore results for other names. "" means
     * none is in flight.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * A load to start once the current save ends. Both loadFile and the saver receiver clear it.
     */
    private String queuedFile = "";
    /**
     * Name of the cache file that the map in cache belongs to. Each download is tagged with it so
     * results can be matched back after a switch.
     */
    private String currentFile = "";
    /**
     * Process-wide registry from cache-file name to map, read and written through the static
     * putCacheMap and getCacheMap. Being static, it keeps maps across service instances. It is
     * created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheControl.StatusListener externalListener;
    /**
     * Attached to every map this service works with. It turns each deletion result into either a
     * DELETED broadcast or an ERROR broadcast that carries a formatted message.
     */
    private AudioCacheMap.DeleteListener evictionListener = (String file, String destination, boolean deleted) -> {
        if (deleted) {
            broadcastDeleted(file, destination);
        } else {
            broadcastErrorFor(file, getString(R.string.unable_to_delete_file, destination));
        }
    };
    /**
     * Created by the field initializer, before onCreate attaches statusBroadcaster to it.
     * selectFile and the merge path of the loader receiver replace it, and onDestroy sets it to
     * null.
     */
    private AudioCacheMap cache = new AudioCacheMap(MAX_CAPACITY, evictionListener);
    /**
     * Because every map status change goes through here and stamps lastChangeTime, any status
     * change makes the next saveIfChanged write the map. The external listener, if one is set, is
     * told after the local broadcast.
     */
    private AudioCacheControl.StatusListener statusBroadcaster = (String file, CacheItem.CacheState status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
        if (externalListener != null) {
            externalListener.onStatusChanged(file, status);
        }
    };

    @Override
    public int getProgress(String file) {
        if (cache != null) {
            return cache.getProgress(file);
        } else {
            return -1;
        }
    }

    public final void setProgress(String file, int progress) {
        if (cache != null) {
            cache.setProgress(file, progress);
        }
    }

    public final void setProgressWithStatus(String file, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(file, progress, status);
        }
    }

    public final void setStatus(String file, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(file, status);
        }
    }

    /*package*/ final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastDeleted(String fromUri, String destination) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, destination);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when an existing copy on disk satisfies the request.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Never overwrites and never attaches an autoplay PendingIntent.
     */
    public final boolean downloadAudio(String source, boolean autoplay)
    {
        return startDownload(source, false, autoplay, null);
    }

    /**
     * Returns true when the source is already pending, already on disk, or has just been handed to
     * FileDownloader. Returns false when there is no map, the source is null or empty, or the
     * device is offline. For example, a non-overwrite call for a source whose cached path still
     * exists only marks it READY and broadcasts ALREADY_IN_CACHE.
     */
    public final boolean startDownload(String source, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked first, so a repeated request for a running download neither starts a second
        // downloader nor raises foregroundCount a second time.
        if (isPending(source)) {
            return true;
        }
        if (cache != null) {
            if (source != null && source.length() > 0) {
                String destination;
                // A cached entry whose file is gone from disk falls through to a fresh download
                // with a newly created path.
                if (!overwrite && cache.hasCachedCopy(source)) {
                    destination = cache.getPath(source);
                    if (new File(destination).exists()) {
                        cache.setStatus(source, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(source, destination);
                        return true;
                    }
                }
                if (NetworkState.isConnected()) {
                    // Only a download handed to the downloader raises foregroundCount, as only
                    // its end lowers it again.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    cache.setStatus(source, CacheItem.CacheState.QUEUED);
                    // The download directory must exist before the downloader writes to the new
                    // path. The mkdirs result is not checked.
                    new File(cache.getDirectory()).mkdirs();
                    // The new path is stored in the map first, so EXTRA_TO_PATH below reads back
                    // the same value the map now holds.
                    destination = cache.createPath(source);
                    cache.setPath(source, destination);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, source);
                    intent.putExtra(EXTRA_TO_PATH, cache.getPath(source));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // The downloader receiver compares this tag with currentFile to decide whether
                    // the result belongs to the active map or must go to AudioCacheUpdater.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The overwrite argument only decides whether the cached-copy check above is
                    // skipped. The downloader itself is always told false.
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                    startService(intent);
                    // The source is marked pending here, so the end events from the downloader
                    // know to lower foregroundCount.
                    addPending(source);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when the device is online and the map reports a cached copy, even if the
     * stored path turns out empty. The file itself is removed on a FileDeleteTask, and the map is
     * updated in its callback.
     */
    public final boolean deleteCachedFile(final String file)
    {
        if (cache != null && file != null && file.length() > 0) {
            if (NetworkState.isConnected() && cache.hasCachedCopy(file)) {
                final String destination = cache.getPath(file);
                if (destination != null && destination.length() > 0) {
                    File f = new File(destination);
                    // A file already missing from disk only has its cached flag cleared and its
                    // status set to READY, synchronously and without a DELETED broadcast.
                    if (f.exists()) {
                        // Runs after the background delete. The map is changed only on success; a
                        // failure leaves the entry cached and broadcasts an error with the path.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted)
                            {
                                if (deleted) {
                                    cache.setCached(file, false);
                                    cache.setStatus(file, CacheItem.CacheState.READY);
                                    broadcastDeleted(file, destination);
                                } else {
                                    broadcastErrorFor(file, getString(R.string.unable_to_delete_file, destination));
                                }
                            }
                        });
                        task.execute(destination);
                    } else {
                        cache.setCached(file, false);
                        cache.setStatus(file, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe, both for the lazily created set and for a null name.
     */
    final boolean isPending(String file)
    {
        if (pendingDownloads != null) {
            if (file != null) {
                return pendingDownloads.contains(file);
            }
        }
        return false;
    }

    private void addPending(String file)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(file);
    }

    /**
     * Answers from cache.contains(file), that is from the map's own entry, not from the file on
     * disk.
     */
    public final boolean isDownloaded(String file)
    {
        if (cache != null) {
            return cache.contains(file);
        } else {
            return false;
        }
    }

    /**
     * Only a QUEUED or DOWNLOADING source gets a cancel request. Its end arrives later as
     * DOWNLOADER_CANCELLED, which clears the pending entry and lowers foregroundCount.
     */
    public final void cancelDownload(String file)
    {
        if (cache != null && file != null && file.length() > 0)
        {
            CacheItem.CacheState state = cache.getStatus(file);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent(ACTION_CANCEL_DOWNLOAD, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, file);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Sets the map's cached flag for the source, with the same setCached call the download and
     * delete paths use.
     */
    public final void setPersistent(String source, boolean value)
    {
        if (cache != null) {
            cache.setCached(source, value);
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String source) {
        if (cache != null) {
            return cache.getStatus(source);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    public final CacheItem getCacheItem(String source) {
        if (cache != null) {
            return cache.getItem(source);
        } else {
            return CacheItem.empty();
        }
    }

    public final String getCachedPath(String source) {
        if (cache != null) {
            return cache.getPath(source);
        } else {
            return "";
        }
    }

    public final boolean hasCachedCopy(String source) {
        if (cache != null) {
            return cache.hasCachedCopy(source);
        } else {
            return false;
        }
    }

    public final String getCacheName(String source) {
        if (cache != null) {
            return cache.getName(source);
        } else {
            return "";
        }
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Joins the cache directory and the given name with File, so it follows the same directory as
     * the map.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Starts AudioCacheLoader for the name unless a load of that same name is already in flight.
     * The result arrives in AudioCacheLoaderReceiver, which resets loadingFile. If the name was
     * the queued one, the queue is cleared, since the load is now running.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Saves the active map under the given name, whatever name currentFile holds.
     */
    private void saveFile(String filename)
    {
        startSaving(filename, cache);
    }

    /**
     * The intent carries only the file name; the map travels through the static registry under
     * that name. A second save of the name that is already saving is dropped until the saver
     * reports back.
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each call raises the count, while startForeground with the same id just replaces the one
     * notification. This keeps the count equal to the downloads that must end before
     * stopForeground.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the active map under currentFile before saving it, so the saver finds the right
     * map even if selectFile has not registered it.
     */
    private void saveCurrent()
    {
        putCacheMap(currentFile, cache);
        saveFile(currentFile);
    }

    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    static int getCacheCapacity() {
        return MAX_CAPACITY;
    }

    /**
     * Saves the cache of a running service if it changed, otherwise asks the service to do so.
     */
    static void requestSave(Context context, AudioCacheService service)
    {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
    }

    /**
     * The flag is written with apply, so it reaches disk asynchronously. Once set for a name,
     * mergeAndDeleteFile skips that name.
     */
    private static void markNotFound(Context context, String file)
    {
        if (file != null && file.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String key = "notfound_" + file;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name or when no flag was stored.
     */
    private static boolean isNotFound(Context context, String file)
    {
        boolean markedNotFound = false;
        if (file != null && file.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                String key = "notfound_" + file;
                markedNotFound = settings.getBoolean(key, false);
            }
        }
        return markedNotFound;
    }

    /**
     * The name must not be null. Names flagged as not found, and the current file itself, are
     * skipped. Otherwise AudioCacheLoader is started in merge mode, and AudioCacheLoaderReceiver
     * does the merge when the load finishes.
     */
    public final void mergeAndDeleteFile(String name)
    {
        if (name.length() > 0 && !isNotFound(this, name)) {
            if (!name.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, name);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * A null map removes the name instead of storing it, and a null or empty name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, unknown, or no map has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * The name must not be null, and an empty name is ignored. The first selection, when
     * currentFile is still empty, selects with isDefault true, which merges the entries collected
     * so far into the file's map. A later switch first saves the old map under its own name. For
     * example, from "" to "a" only selects, while from "a" to "b" saves "a" and then selects "b".
     * With no map after onDestroy, it selects without saving.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    selectFile(filename, true);
                    return;
                }
                saveCurrent();
            }
            selectFile(filename, false);
        }
    }

    /**
     * With no registered map, a fresh empty map is registered and a load is started. When
     * LOADER_LOADED arrives for the current file, this runs again with isDefault true. Whatever
     * map is then registered gets this service's listeners and, if it differs from the active one,
     * absorbs the active map's entries through merge before replacing it.
     */
    private void selectFile(String filename, boolean isDefault)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(MAX_CAPACITY, this.evictionListener);
            cache.statusListener = statusBroadcaster;
            AudioCacheService.putCacheMap(filename, cache);
            loadFile(filename);
        } else {
            map.deleteListener = this.evictionListener;
            map.statusListener = statusBroadcaster;
            if (isDefault) {
                if (cache != null) {
                    if (map != cache) {
                        map.merge(cache);
                    }
                }
            }
            cache = map;
        }
        // Set in both branches, so later downloads and saves are tagged with the newly selected
        // file.
        currentFile = filename;
    }

    /**
     * Goes straight to startSaving rather than saveCurrent, so the map is registered under
     * currentFile inside startSaving.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Both times start at zero, so a service with no status change since creation has nothing to
     * save. Equal times also count as unchanged.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, for clients that bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. This one is low importance, hidden on the lock
        // screen, and without badge, lights or vibration, so progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so status writes in
        // this service don't land in the shared empty map.
        if (cache == null || cache == AudioCacheMap.EMPTY ) {
            cache = new AudioCacheMap(MAX_CAPACITY, this.evictionListener);
        }
        cache.statusListener = statusBroadcaster;
        // Register the FileDownloader broadcast receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new FileDownloaderReceiver
            downloaderReceiver = new FileDownloaderReceiver();
            // Registers the FileDownloaderReceiver and its intent filters
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        filter
                );
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        filter
                );
                // No save can be in flight for a freshly registered receiver, so the guard starts
                // clear.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        filter
                );
                // Likewise, any earlier load result cannot be matched, so the guard starts clear.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        filter
                );
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters BroadcastReceiver when the service object is destroyed.
        if (downloaderReceiver != null) {
            // Unregister FileDownloaderReceiver
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            // Unregister AudioCacheSaverReceiver
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            // Unregister AudioCacheLoaderReceiver
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            // Unregister AudioCacheUpdaterReceiver
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners keeps a map that stays in the static registry from calling
            // back into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on, the public methods return their defaults instead of touching a map.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // A save request without a name saves the active map under currentFile. If both are
            // empty, saveFile does nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                {
                    filename = currentFile;
                }
            }

            // When EXTRA_ONLY_IF_CHANGED is set, the save is skipped unless a status change is
            // newer than the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isChangedSinceSave())
            {
                saveFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // A load request without a name reloads currentFile, subject to the same in-flight
            // check in loadFile.
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                {
                    file = currentFile;
                }
            }
            loadFile(file);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // Mirrors startDownload's parameters, with overwrite and autoplay defaulting to false
            // when the extras are absent.
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(from, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            // The source to delete is read from EXTRA_FROM_URI, the same key used for downloads.
            String file = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(file);
        }
        return START_NOT_STICKY;
    }

    /**
     * Built once and reused, so the progress updates in the downloader receiver only change the
     * text and the bar.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /** {@link BroadcastReceiver} for the broadcasts of {@link FileDownloader}. */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = (filename != null && filename.equals(currentFile));
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                final String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.contains(from)) {
                        final String to = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        // Marks the source pending even when this instance did not start it, so
                        // its end is also tracked here.
                        addPending(from);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, from);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, to);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                final String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.contains(from)) {
                        final String to = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the DOWNLOADED status, so a listener
                        // reacting to the status change already sees the copy as cached.
                        cache.setCached(from, true);
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The autoplay PendingIntent, if the sender supplied one, is fired only
                        // for a finished download. If it was cancelled, nothing else happens.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the source is removed from the set, since after removal
                        // isPending(from) would be false.
                        boolean isPending = (isCurrent || isPending(from));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (isPending) {
                            // Downloads that only arrived by broadcast never raised
                            // foregroundCount, so their end can drive it below zero; clamping at
                            // zero keeps the next started download's count correct.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        // Forwarding needs a non-empty tag, source and path; otherwise the result
                        // is dropped for the other cache file.
                        if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                            Intent downloadedIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including autoplay, are copied,
                                // so the updater's SAVED broadcast can carry them back.
                                downloadedIntent.putExtras(intent.getExtras());
                            }
                            downloadedIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            downloadedIntent.putExtra(EXTRA_KEY, from);
                            downloadedIntent.putExtra(EXTRA_PATH, to);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
            }
            if (DOWNLOADER_PROGRESS.equals(action)) {
                final String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (!isCurrent && !cache.contains(from)) {
                    }
                    else {
                        // Missing byte counts default to 0. Both are cast to int for the
                        // notification bar, so sizes must stay below 2^31 bytes to show correctly.
                        long completed = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String destination = intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification text is the last path segment, for example
                        // "/dir/sura.mp3" gives "sura.mp3". A backslash is tried only when there
                        // is no slash, and a path with neither separator is shown whole.
                        String name = "";
                        if (destination != null) {
                            name = destination;
                            int i = destination.lastIndexOf('/');
                            if (i < 0) {
                                i = destination.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                name = destination.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) completed, false)
                                .build();
                        // Posting with the same id as startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if (DOWNLOADER_CANCELLED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.contains(from)) {
                        // The CANCELLED status goes through statusBroadcaster, which stamps
                        // lastChangeTime, so the save at zero foregroundCount records it.
                        cache.setStatus(from, CacheItem.CacheState.CANCELLED);
                        boolean isPending = (isCurrent || isPending(from));
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if (DOWNLOADER_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.contains(from)) {
                        // The message, when present, is relayed without EXTRA_FILE. Otherwise
                        // broadcastError sends an empty file name.
                        cache.setStatus(from, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean isPending = (isCurrent || isPending(from));
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by EXTRA_MERGE_AND_DELETE. A normal
     * load only takes effect if the loaded name is still currentFile. A merge load folds another
     * file's map into the active one, deletes that file and flags it as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // Example: with currentFile "a", merging "b" makes map b absorb map a's
                    // entries. Map b becomes the active map registered under "a", file "b" is
                    // deleted from the app's private files, and "b" is flagged and dropped from
                    // the registry, so a later mergeAndDeleteFile("b") is skipped.
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if (!(file == null || file.length() <= 0 || file.equals(currentFile))) {
                            AudioCacheMap map = getCacheMap(file);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = evictionListener;
                                    map.statusListener = statusBroadcaster;
                                    if (map != cache) {
                                        if (cache != null) {
                                            map.merge(cache);
                                        }
                                    }
                                    cache = map;
                                    // Re-registering under currentFile is what makes the next save
                                    // of "a" write the merged entries.
                                    AudioCacheService.putCacheMap(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is ignored.
                                File f = getFileStreamPath(file);
                                String destination = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    });
                                    task.execute(destination);
                                }
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                loaded = true;
                            }
                        }
                        // Stamping the change time makes the next saveIfChanged persist the merged
                        // map under currentFile.
                        if (loaded) {
                            // mark as changed so the next save-if-changed writes it
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // A load result for a name that is no longer current is ignored, so a late
                        // load cannot replace the map of a file selected since.
                        if (file.equals(currentFile)) {
                            selectFile(file, true);
                            if (file.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // mark as changed so the next save-if-changed writes it
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                // A cancel is reported only for the load this service is waiting on.
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // In merge mode a missing file is only flagged, so it is never retried. A normal
                // load of the awaited file reports an error instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if (LOADER_ERROR.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped silently. Only the awaited normal load
                // reports an error.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Only results for the save in flight, matched by savingFile, are handled. Every end, whether
     * success, cancel or error, clears savingFile and then starts any queued load, so a waiting
     * load runs after the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    // Only success stamps lastSaveTime, so after a cancel or error the map still
                    // counts as changed, and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }



    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file, with the
     * same pending-set and foreground handling as the downloader receiver. When the downloader
     * receiver has already cleared the key, isPending is false here and only the DOWNLOADED
     * broadcast is sent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay extras arrive here because the downloader receiver copied all
                    // of the downloader's extras into the updater intent.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null)
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                    }
                    boolean isPending = isPending(key);
                    if (isPending)
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The broadcast is sent before foregroundCount is lowered, so listeners
                        // hear of the download before any save or stopForeground that follows.
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if (UPDATER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Only a key still pending here lowers foregroundCount, so an end already
                    // handled by the downloader receiver isn't counted twice.
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Errors are not re-broadcast here; for a pending key they only release its
                    // share of the foreground state.
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
