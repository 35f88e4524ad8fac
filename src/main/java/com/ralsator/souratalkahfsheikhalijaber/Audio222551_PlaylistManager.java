/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome through LocalBroadcastManager. Loading reads a PlaylistStore from a
 * file, rejects copies older than a maximum age, and publishes the result in the static
 * currentPlaylist. Expanding builds a new playlist from currentPlaylist plus four string-array
 * resources and can then save it. Each status change goes through setStatus, which keeps the
 * status in a field and persists it to private shared preferences so the static readStatus helpers
 * can query it from any context. Cancellation arrives through onStartCommand on the main thread,
 * flags the running store or expander, and stops the service.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results as local broadcasts.
 */
public class Audio222551_PlaylistManager extends IntentService {

    /**
     * Intent actions the service accepts; each shares the prefix returned by getActionPrefix.
     */
    private static final String ACTION_LOAD =
            "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.action.CANCEL";

    /**
     * Extra keys for intents sent to and broadcast by the service; unlike the action and broadcast
     * names they lack the Audio222551 segment, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME =
            "com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.STATUS";

    /**
     * Local broadcast actions that report results; failed stages go out as BROADCAST_ERROR, except
     * a load that runs but yields no playlist, which uses PLAYLIST_NOT_LOADED.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key under which setStatus persists the status name.
     */
    private static final String PREFS_PLAYLIST_MANAGER =
            "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it is shared by all instances and static callers; set after a successful load or
     * expansion or through setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts
     * report its name.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set when a CANCEL request arrives; checked after loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, so no broadcast can be sent before the service is created.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio222551_PlaylistManager() {
        super("Audio222551_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context,  String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio222551_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check in loadPlaylist off, because that check applies
        // only when the limit is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist read from filename, or null when the store is cancelled or failed, the
     * copy is stale, the file is missing or reading throws. On success it marks the status FRESH
     * and hands the playlist to AudioService.onPlaylistLoaded before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        // Create the store
        this.store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                Playlist playlist = null;
                // The time is taken before load, so the age is measured from when loading began.
                long nowMillis = System.currentTimeMillis();
                store.load(this, filename);
                // Load takes a little time, check whether the task is cancelled or has failed
                if (store.isCancelled() || store.isFailed()) {
                    // No status is set here: onHandleIntent turns a cancelled store into
                    // CANCELLED_LOADING, while a failed one is reported as not loaded with the
                    // status still LOADING.
                    return null;
                }
                long age = nowMillis - store.savedTimeMillis;
                // Example with the one-day default of 86,400,000 ms: a file saved 90,000,000 ms
                // earlier gives that age and is STALE; a saved time later than now gives a
                // negative age and is also STALE.
                if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
                     // Loaded but the object is too old
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }
                // Got a fresh copy after loading/deserialisation
                playlist = store.toPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                // initialise the AudioService using freshly loaded playlist
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // This branch must come before the IOException one, since FileNotFoundException is
                // its subclass; a missing file is recorded as NOT_FOUND without a stack trace.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status through any ContextWrapper and returns UNKNOWN when nothing was
     * stored. A stored string that names no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper cw) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistManagerStatus.valueOf(
                    prefs.getString(PREFS_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of the action and broadcast names, for callers that match on it.
     */
    public static String getActionPrefix() {
        return "com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.";
    }

    /**
     * Installs the playlist that a later expand or save acts on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        Audio222551_PlaylistManager.currentPlaylist = pl;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it goes from SAVING to SAVED with a saved broadcast, or to ERROR_SAVING
     * with an error broadcast if writing throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);
        // Convert to the data-only version for serialisation
        this.store = new Playlist.PlaylistStore(playlist);
        // Save to file
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change is also written to preferences, so readStatus in another component sees it as
     * soon as this returns.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit blocks until the value is written; setStatus, its only caller, is reached only from
     * the worker thread that runs onHandleIntent.
     */
    private void saveStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String plId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null ) i.putExtra(EXTRA_FILENAME, filename);
        if (plId != null) i.putExtra(EXTRA_PLAYLIST_ID, plId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers rereads the persisted status on every call.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast; onHandleIntent runs only after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status says SAVING, a store that is still loading or saving is marked
        // CANCELLED so its work can stop once the service goes away.
        if (status != PlaylistManagerStatus.SAVING && store != null
                && (store.isLoading() || store.isSaving())) {
            // mark as cancelled to terminate loading/saving
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // An expander that is still preparing or expanding is cancelled in the same way.
        if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
            // cancel to terminate expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
            // reports true from this point.
            setStatus(PlaylistManagerStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit.
            final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Try to load the playlist
            Playlist pl = loadPlaylist(filename, maxAgeMilliSeconds);
            // Cancellation wins over any result: even a playlist that loaded is dropped and
            // reported as CANCELLED_LOADING.
            if (cancelled || (store != null && store.isCancelled())
                || (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status sent here (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failed
            // store) tells receivers why nothing loaded.
            if (pl == null) { //Failed to load or loaded-but-stale
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } else if (pl != null) { //Loaded
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = pl;
                //Unique identifier to this playlist
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(i);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            Playlist pl = currentPlaylist;
            // Expansion needs a playlist from an earlier load or setCurrentPlaylist.
            if (pl == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String plId = pl.id;
            // All four array ids must be supplied; a missing extra defaults to 0, and
            // getStringArray throws Resources.NotFoundException for an id that names no resource.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename still honours the flag, and
            // savePlaylist then records ERROR_SAVING.
            final boolean savePl = "".equals(filename) ? false :
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist exPl = null;
            // Playlist loading may take a number of seconds, so check for cancellation before
            // expanding the loaded playlist
            if (cancelled) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            } else if (pl != null) {
                // Expand the loaded playlist
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the source playlist's id and name and copies its
                    // description, artwork, author and category before the resource tracks are
                    // added.
                    this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                    if (this.expander != null) {
                        // Use the sub-files data to expand the loaded playlist
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descr = res.getStringArray(descrResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander ex = this.expander;
                        ex.description = pl.description;
                        ex.artwork = pl.artwork;
                        ex.author = pl.author;
                        ex.category = pl.category;
                        exPl = ex.addTracks(files, titles, descr, trackTypes).build();
                    }
                }
            }

            // Expansion may take a while - check for cancellation
            if (expander != null && expander.isCancelled()) {
                // Checked after build, because onStartCommand can cancel the expander from the
                // main thread while addTracks runs here.
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            }
            // Publish the expanded playlist and save it if required
            if (exPl != null) {
                setStatus(PlaylistManagerStatus.EXPANDED);
                // re-initialise the AudioService with the expanded playlist
                AudioService.onPlaylistExpanded(exPl);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the loaded playlist, so a later save or expand works on the expanded
                // one.
                currentPlaylist = exPl;
                //Unique identifier to this playlist
                i.putExtra(EXTRA_PLAYLIST_ID, exPl.id);
                broadcastManager.sendBroadcast(i);
                // Now save the expanded playlist to disk
                if (savePl) {
                    // The status then moves from EXPANDED to SAVING and on to SAVED or
                    // ERROR_SAVING, and a second broadcast reports the save.
                    savePlaylist(exPl, filename);
                }
            } else {
                // Reached when resources were unavailable or build returned null.
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, plId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // Set here and again inside savePlaylist unless its input is rejected.
            setStatus(PlaylistManagerStatus.SAVING);
            Playlist pl = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds, loaded or expanded; with none, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(pl, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand() as IntentService wouldn't deliver CANCEL
            // when it's already working on the current intent
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for every start request, so a CANCEL is seen here
        // even while onHandleIntent is busy on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                // mark as cancelled to terminate loading/saving
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                // cancel to terminate expansion
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels a store or expander that is still
            // active.
            stopSelf();
        }
        // CANCEL is still passed to the superclass, and onHandleIntent ignores it if it arrives
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
