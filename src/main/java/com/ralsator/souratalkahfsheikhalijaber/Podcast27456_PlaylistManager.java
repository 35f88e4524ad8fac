/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process listeners as local broadcasts. Load reads a stored
 * playlist through Playlist.PlaylistStore and, if it is young enough, publishes it as the static
 * loadedPlaylist. Expand builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander, replaces loadedPlaylist and can then save it. Save writes
 * loadedPlaylist to a file. Every phase change goes through setStatus, which also persists the
 * status so the static is* helpers can read it from any context. A CANCEL intent acts on the main
 * thread in onStartCommand by flagging the service, the current store and the current expander.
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

public class Podcast27456_PlaylistManager extends IntentService
{
    /**
     * Actions share the getPrefix() namespace. CANCEL does its work in onStartCommand, and its
     * queued copy does nothing in onHandleIntent.
     */
    private static final String action_LOAD = getPrefix() + "action.LOAD";
    private static final String action_EXPAND = getPrefix() + "action.EXPAND";
    private static final String action_SAVE = getPrefix() + "action.SAVE";
    private static final String action_CANCEL = getPrefix() + "action.CANCEL";
    /**
     * Extra keys use their own literal prefix, which differs from getPrefix(), so they do not
     * follow the action names.
     */
    private static final String extra_prefix = "com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.";
    static final String extra_FILENAME = extra_prefix + "FILENAME";
    static final String extra_FILES_RES_ID = extra_prefix + "FILES_RES_ID";
    static final String extra_TITLES_RES_ID = extra_prefix + "TITLES_RES_ID";
    static final String extra_DESCRIPTIONS_RES_ID = extra_prefix + "DESCRIPTIONS_RES_ID";
    static final String extra_TRACK_TYPES_RES_ID = extra_prefix + "TRACK_TYPES_RES_ID";
    static final String extra_SAVE_AFTER_EXPANDING = extra_prefix + "SAVE_AFTER_EXPANDING";
    static final String extra_PLAYLIST_ID = extra_prefix + "PLAYLIST_ID";
    static final String extra_STATUS = extra_prefix + "STATUS";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off. When the extra is absent,
     * onHandleIntent uses one day instead.
     */
    static final String extra_MAX_AGE_MILLISECS = extra_prefix + "MAX_AGE_MILLISECS";

    /**
     * These actions go out through LocalBroadcastManager, so receivers must register with the
     * local manager to get them.
     */
    private static final String broadcast_prefix = getPrefix() + "broadcast.";
    static final String action_PLAYLIST_LOADED = broadcast_prefix + "PLAYLIST_LOADED";
    static final String action_PLAYLIST_NOT_LOADED = broadcast_prefix + "PLAYLIST_NOT_LOADED";
    static final String action_PLAYLIST_EXPANDED = broadcast_prefix + "PLAYLIST_EXPANDED";
    static final String action_PLAYLIST_SAVED = broadcast_prefix + "PLAYLIST_SAVED";
    static final String action_ERROR = broadcast_prefix + "ERROR";

    /**
     * Name of the private preferences file, and the key under which the status enum's name() is
     * stored.
     */
    private static final String sharedPreferences_PlaylistManager = "com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager";
    private static final String sharedPreferences_PlaylistManager_Status = "STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and is shared with callers
     * through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread and read on the worker thread. Nothing here clears it, so once set it
     * affects every later intent this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Each operation replaces the most recent store or expander, and these fields keep it
     * reachable so onStartCommand and onDestroy can cancel it from another thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager;

    public Podcast27456_PlaylistManager()
    {
        super("Podcast27456_PlaylistManager");
    }

    /**
     * Passing a max age of 0 turns the staleness check off, so a playlist loaded through this
     * intent is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(Podcast27456_PlaylistManager.action_LOAD, null,
                context, Podcast27456_PlaylistManager.class);
        intent.putExtra(Podcast27456_PlaylistManager.extra_FILENAME, filename);
        intent.putExtra(Podcast27456_PlaylistManager.extra_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Reads the status from disk on each call, so it works while the service is not running and
     * returns whatever status was written last. An absent key gives UNKNOWN. valueOf relies on the
     * stored string being a constant name, and saveStatus always writes name().
     */
    static PlaylistManagerStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(sharedPreferences_PlaylistManager, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(sharedPreferences_PlaylistManager_Status))
        {
            String statusStr = sharedPreferences.getString(sharedPreferences_PlaylistManager_Status, PlaylistManagerStatus.UNKNOWN.name());
            status = PlaylistManagerStatus.valueOf(statusStr);
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding because an expand replaces loadedPlaylist
     * and may end with a save.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Lets callers install a playlist without loading one. The next EXPAND or SAVE works on it.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Static because the static field initializers above call it.
     */
    public static String getPrefix()
    {
        return "com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on this
        // being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless the current phase is SAVING, a store that is still loading or saving is marked
        // cancelled. The worker notices this through store.isCancelled().
        if(status != PlaylistManagerStatus.SAVING && store != null &&
            (store.isLoading() || store.isSaving()))
        {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if(expander != null && (expander.isPreparing() || expander.isExpanding()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
        // reach a job that is already running, instead of waiting behind it.
        if(intent != null)
        {
            final String action = intent.getAction();
            if (action_CANCEL.equals(action))
            {
                cancelled = true;

                if (store != null)
                {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The super call still queues every intent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, finds no file or hits an I/O
     * error. The caller tells these cases apart by the cancel flags and the status. If the store
     * fails without throwing, the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if(store != null)
        {
            try
            {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long timeNow = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed())
                {
                    // Example: with maxAgeMillis at one day (86,400,000), timeNow 100,000,000 and
                    // savedTimeMillis 10,000,000, the age is 90,000,000. That exceeds the limit,
                    // so the result is STALE. A negative age, where the saved time is after now,
                    // is also STALE.
                    long playlistAge = timeNow - store.savedTimeMillis;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
                    {
                        setStatus(PlaylistManagerStatus.STALE);
                        return playlist;
                    }

                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);

                    // AudioService is told before onHandleIntent publishes loadedPlaylist and
                    // sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass. A missing file is reported as NOT_FOUND, not as a load error.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast that
     * carries the filename, which may be null. Otherwise the status goes SAVING, then SAVED or
     * ERROR_SAVING. Only IOException is caught.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);

        // The store is replaced with one wrapping this playlist, so the cancel paths now reach
        // this save.
        store = new Playlist.PlaylistStore(playlist);
        if(store != null)
        {
            try
            {
                store.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is on disk when this returns. readStatus
     * from another component then sees it.
     */
    private void setStatus(final PlaylistManagerStatus newStatus)
    {
        status = newStatus;
        saveStatus(sharedPreferences_PlaylistManager_Status, status);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so a bad request still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(extra_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(extra_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals wins over a loaded result. The expander checked
                // here is whichever one the last EXPAND in this instance created.
                if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(newPlaylist != null)
                {
                    if(newPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(action_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is published before the broadcast is sent, so receivers
                        // that call getLoadedPlaylist see the new playlist.
                        loadedPlaylist = newPlaylist;
                        broadcast.putExtra(extra_FILENAME, filename);
                        broadcast.putExtra(extra_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(action_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart, or LOADING when the store failed silently.
                    broadcast.putExtra(extra_STATUS, status.name());
                    broadcast.putExtra(extra_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (action_EXPAND.equals(action))
            {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Expansion needs a playlist that was loaded or set earlier. Without one, it ends
                // at once with ERROR_EXPANDING.
                Playlist playlist = loadedPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The source id is captured now because loadedPlaylist is replaced on success, and
                // error broadcasts must name the playlist that was expanded.
                final String sourcePlaylistId = playlist.id;

                // All four resource ids must be supplied, since each one is passed to
                // getStringArray. Missing ids default to 0.
                final int filesId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(extra_FILENAME);
                // The save happens only when the flag is set and the filename is not the empty
                // string. A null filename passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean savePlaylistAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist;
                // A cancel that arrived before expansion starts skips the resource work entirely.
                if (cancelled)
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else
                {
                    expandedPlaylist = expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
                }

                // A cancelled expander wins even if build() returned a playlist.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
                else if(expandedPlaylist != null)
                {
                    // Order of steps: EXPANDED is persisted, AudioService is notified,
                    // loadedPlaylist is replaced and broadcast, and then an optional save moves
                    // the status on to SAVING and SAVED with a second broadcast.
                    setStatus(PlaylistManagerStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(action_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }

                    if (savePlaylistAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            }
            else if (action_SAVE.equals(action))
            {
                setStatus(PlaylistManagerStatus.SAVING);

                final String filename = intent.getStringExtra(extra_FILENAME);
                // Saves whatever loadedPlaylist holds at the moment the intent is handled.
                // savePlaylist checks for null.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (action_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when there are no resources or no playlist. The new expander is stored in the
     * field before addTracks runs, so a cancel can reach it during the long step. The four arrays
     * are read in parallel, and the source playlist's metadata is copied onto the expander.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesId, final int titlesId,
                                    final int descriptionsId, final int trackTypesId)
    {
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        if (resources != null && playlist != null)
        {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null)
            {
                String[] tracks = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);

                expander.title = playlist.title;
                expander.summary = playlist.summary;
                expander.author = playlist.author;
                expander.artwork = playlist.artwork;
                expandedPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * The enum's name() is stored so that readStatus can rebuild the value with valueOf.
     */
    private void saveStatus(final String key, final PlaylistManagerStatus value)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferences_PlaylistManager, Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status is read when the broadcast is sent, so callers set it first. The filename and
     * playlist id are added only when they are non-null, and receivers must treat a missing extra
     * as unknown.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(action_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_STATUS, status.name());
        if(filename != null)
        {
            broadcast.putExtra(extra_FILENAME, filename);
        }
        if(playlistId != null)
        {
            broadcast.putExtra(extra_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(action_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
