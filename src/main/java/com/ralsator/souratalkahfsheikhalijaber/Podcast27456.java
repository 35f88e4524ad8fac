/*
 * Shows a list of audio episodes and drives their playback, downloads and track-info display. The
 * list is either built straight from resource arrays or loaded, expanded and saved through a
 * separate playlist manager service. onStart binds an audio service and a cache service and
 * registers four local broadcast receivers, and onStop undoes all of it. When a service connects,
 * the activity hands it the playlist, or adopts the service's own copy of the same list, and
 * starts LoadCacheTask, a background scan that lines up each item's cache record with the files on
 * disk and the player's state. Item context menus and the option menu send commands to the
 * services; ringtone-type actions first pass through write-settings and storage permission
 * requests, whose pending target lives in two fields until a callback uses or clears it.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Listens for clicks on the player buttons and receives the list adapter's item-click and
 * item-context-menu callbacks, which deliver playlist indexes.
 */
public class Podcast27456 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistListener.OnItemClickListener, PlaylistListener.OnItemContextMenuListener
{
    /**
     * getEventName appends this to the lowercased word "Podcast", which gives "podcast_event".
     */
    private static final String EVENT_NAME_SUFFIX = "_event";

    /**
     * Context menu entries carry the action in the group ID and the playlist index in the item ID;
     * onContextItemSelected switches on the group. These named groups use 11 to 19, apart from the
     * literal groups 1 to 4 and 6 that the same switch also handles.
     */
    static final int MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    static final int MENU_DOWNLOAD_GROUP_ID = 12;
    static final int MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    static final int MENU_STREAM_GROUP_ID = 14;
    static final int MENU_PLAY_GROUP_ID = 15;
    static final int MENU_PAUSE_GROUP_ID = 16;
    static final int MENU_STOP_GROUP_ID = 17;
    static final int MENU_REWIND_GROUP_ID = 18;
    static final int MENU_DELETE_GROUP_ID = 19;

    /**
     * Bundle key under which onSaveInstanceState stores lastErrorHtml and onCreate reads it back.
     */
    private static final String KEY_LAST_ERROR_HTML = "LastBad7Html";

    /**
     * Gates the "download" and "download and play" entries in the item context menu; it is static,
     * so every instance reads the same value.
     */
    private static boolean downloadEnabled;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the "material" parent
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for one item: the title, then an optional parenthesised part of
     * artist, album and date, then the item's URI, all inside the listening_to string. For
     * example, title "Ep 1", artist "A", album "B" and no date give "Ep 1 (A, B) " followed by the
     * URI.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        // Only a non-empty title takes the detailed path; an item without one falls back to its
        // URI alone.
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String author = item.artist;

            String album = item.album;

            String year = item.date;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;

            hasArtist = author != null && author.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasYear = year != null && year.length() > 0;

            // The brackets appear only when at least one of artist, album or date is non-empty,
            // and ", " goes only between the parts that are present.
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += author;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        // The raw date string is parsed and then reformatted as an abbreviated,
                        // locale-aware date, so the text shows a date rather than the stored
                        // string.
                        Date dateParsed = DateParser.parse(year);
                        title += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        Date dateParsed = DateParser.parse(year);
                        title += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasYear) {
                    Date dateParsed = DateParser.parse(year);
                    title += DateUtils.formatDateTime(this, dateParsed.getTime(), DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL);
                }
                title += ")";
            }

            // The outer test made the title non-empty, so a space always separates the title part
            // from the URI here.
            description = (title.length() > 0 ? title + " " : title) + item.uri;
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            description = item.uri;
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Background scan of the playlist against the cache service: it corrects cache records whose
     * files vanished or appeared, resubmits queued downloads, and makes each item's cache status
     * follow the audio service's player. The result says whether anything changed, so the list
     * redraws only when needed.
     */
    final class LoadCacheTask extends AsyncTask<Void, Object, Boolean> {
        // The services as bound when the scan starts: onStop and onDestroy clear the activity's
        // fields while the scan may still be running.
        private final AudioCacheService audioCacheService = Podcast27456.this.audioCacheService;
        private final AudioService audioService = Podcast27456.this.audioService;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Set by any step that rewrites a cache record; it decides whether onPostExecute
            // redraws the list.
            boolean hasChanges = false;

            // Without a playlist or a bound cache service the scan does nothing and reports no
            // change.
            if (playlist != null && audioCacheService != null) {
                // Read once per scan, so every queued item in this pass sees the same connection
                // state.
                boolean mobileConnected = NetworkState.isMobileConnected();

                // With the audio service present the scan also mirrors the player's state; the
                // else branch only checks records against files.
                if (audioService != null) {
                    // The service's current item counts only when it plays this very list;
                    // otherwise a placeholder item is compared, and play-state mirroring is
                    // skipped because samePlaylist is false.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel(true) ends a
                    // long scan early.
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            // Only items with a download record are reconciled against the disk;
                            // the others keep their status.
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem info = audioCacheService.getCacheItem(uri);
                                // A record flagged as cached whose file is gone loses its
                                // persistent flag.
                                if (info.cached) {
                                    if (!cachedFileExists(info.fileName)) {
                                        audioCacheService.setPersistent(uri, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedFileExists(info.fileName)) {
                                        audioCacheService.setPersistent(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                // This state comes from the record read before the setStatus calls
                                // above, so a record just reset to NONE is still judged by its old
                                // state in this pass.
                                CacheItem.CacheState cacheState = info.state;
                                // Queued items are handed to downloadAudio only while a mobile
                                // connection is reported, and only remote items that are not live
                                // streams.
                                if (mobileConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadAudio(item.uri, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(samePlaylist && sameItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // For the service's current item the cache status follows the player:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. This runs
                            // even for items that have no download record.
                            if (samePlaylist && sameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int itemCount = playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem info = audioCacheService.getCacheItem(uri);
                                if (info.cached) {
                                    if (!cachedFileExists(info.fileName)) {
                                        audioCacheService.setPersistent(uri, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedFileExists(info.fileName)) {
                                        audioCacheService.setPersistent(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            return hasChanges;
        }

        @Override
        protected void onPostExecute(Boolean hasChanges) {
            // Runs on the UI thread; a cancelled scan, a scan with no changes, or a missing view
            // causes no redraw.
            if (!isCancelled() && hasChanges && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * for a file at the path the cache service builds from the name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * One Toast is reused, so a quick run of repeat-mode changes replaces the shown text instead
     * of stacking toasts.
     */
    private Toast toast = null;
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;
    private Podcast27456.LoadCacheTask loadCacheTask;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pair of flags for the cache service connection, with the same rules in onStart and
     * onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * These flags gate the ringtone, notification, alarm and share groups in
     * onContextItemSelected; shareAllowed also decides whether the share entry is added to the
     * item menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown in the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Set when the audio service connects. onStop unbinds but leaves this reference; only
     * onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Runs once the audio service is bound; it lines up the service and the activity on one
     * playlist and then runs any autoplay that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself, so the cast relies on
            // the service running in this process.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list, the activity adopts that instance
                // only when it is the same list, so both share one current index and player state.
                // A different list is left playing untouched. A service with no list, or an empty
                // one, is given this activity's list.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        // Player type 2 is the value this activity uses everywhere, in the service
                        // field and in the PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        audioService.setClientActive(true);
                        PlaylistListener adapter = (PlaylistListener) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setClientActive(true);
                }

                // A fresh scan runs on each connection, now that the service's current item can be
                // mirrored into the cache statuses.
                loadCacheTask = new LoadCacheTask();
                if (loadCacheTask != null) {
                    loadCacheTask.execute();
                }

                // A track index from the launching intent wins over autoPlayFirst; both are
                // cleared so that a later reconnection does not start playback again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the option menu so that goto_current_track's visibility is worked out with
            // the service known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };
    /**
     * Runs once the cache service is bound; it points the service at the shared cache file, gives
     * the adapter the cache for status display, and starts a scan.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected first, then the older per-activity file is merged
            // into it and deleted; onStart repeats the same pair when the service is already
            // bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast27456_cache.dat");

            if (audioService != null) {
                // The client is marked active only when the service is playing this activity's
                // list.
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setClientActive(true);
                }
            }

            // The adapter may not exist yet if the playlist is still loading; updateAdapter passes
            // the cache later when it creates the adapter.
            PlaylistListener adapter = (PlaylistListener) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }

            loadCacheTask = new LoadCacheTask();
            if (loadCacheTask != null) {
                loadCacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The adapter is detached from the cache below, but the audioCacheService field itself
            // is left as is.
            cacheControl = null;

            PlaylistListener adapter = (PlaylistListener) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Each tick shows or hides the current-time view and then flips blinkVisible. Since the flag
     * starts false, the first tick hides the view and the second shows it again.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so work posted to it, such as showing dialogs
     * from metadata callbacks, runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation is recorded at the end of onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;
    /**
     * Copies the player position into the seek bar and time label, then posts itself again after
     * 1000 ms while the service reports playing, so updates stop once playback stops. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = FormatUtils.formatMillis(position);
                        // The time view is looked up lazily because onStop clears view references
                        // and the layout may not hold it yet.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(timeText);
                        }
                    }
                    else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent that the cache service can fire once a
     * download ends. Callers pass a fresh request code so that pending intents for different items
     * do not replace one another.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int itemId, String title,
                                                        int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, itemId, title), 0);
    }

    /**
     * Builds the PLAY intent for the audio service: track index, player type 2, the playlist ID
     * when there is one, the manager prefix and an optional title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int itemId, String title) {
        Intent intent = new Intent("com.ralsator.souratalkahfsheikhalijaber.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TRACK_INDEX", itemId);
        intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast27456_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TITLE", title);
        }

        // A PendingIntent that starts the playlist manager's load of the saved JSON file travels
        // with the play request; it gets its own new request code on each call.
        Intent loadIntent = Podcast27456_PlaylistManager.createLoadIntent(context, "Podcast27456_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
        intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * The type 1, 2 or 3 stands for ringtone, notification or alarm and doubles as the permission
     * request code, so onRequestPermissionsResult can map back. The pending fields are saved first
     * because the dialog and permission callbacks arrive later and must know the target item.
     */
    private void requestStoragePermission(int type, int itemId) {
        pendingPermissionType = type;
        pendingTrackIndex = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request is sent only after the user presses
            // OK in the explanation dialog; any other button or a cancel clears the pending
            // target.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast27456.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the system prompt is shown at once; the pending fields stay
                // set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission is already held: the sound is set at once and the pending target is
            // cleared, since no callback will come.
            switch (type) {
                case 1:
                    setTrackAs(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Receives the fetched metadata, possibly off the UI thread. It clears the running task and
     * pending item at once, then on the handler closes the progress dialog, fills the track-info
     * fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String line1;
                    String sep;
                    String shoutcastInfo = "";
                    // Only real metadata, not the instance TrackMetadata.empty() returns, adds the
                    // stream status block; the song title is appended after a blank line when
                    // there is one.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        sep = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            line1 = item.title + sep + sep + metadata.getSongTitle();
                        }
                        else {
                            line1 = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online; listener
                        // counts and bitrate follow, one per line.
                        shoutcastInfo += getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        shoutcastInfo += sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastInfo += sep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastInfo += sep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        line1 = item.title;
                    }
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // three sections; only the title, stream status and description can show.
                    String artist = "";
                    String album = "";
                    String year = "";
                    String description = item.description;

                    trackInfoTitle = line1;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = description;
                    // The scroll offset is reset so that a newly opened dialog starts at the top
                    // of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isChangedFrom(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, stores its name under
     * REPEAT_MODE in a private preferences file with commit, and shows statusText as a toast when
     * it is non-empty. The option-menu path passes null and so stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralsator.souratalkahfsheikhalijaber.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            String toastText = statusText;
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Created in onCreate; the adapter that shows the playlist is attached to it later by
     * updateAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, track 0 starts as soon as both the playlist and the audio service are ready; it
     * is cleared after one attempt.
     */
    private boolean autoPlayFirst;
    /**
     * True when the list's tracks must go through the playlist manager (load, expand, save); false
     * when onCreate builds the list directly from resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Text shown by the track-info dialog; all six strings are saved in the instance state so the
     * dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable so that a recreation
     * during the fetch reopens the progress dialog and starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared against a live stream's URI in isChangedFrom; when they are equal the remote fetch
     * is skipped. It is saved and restored with the instance state.
     */
    volatile String lastErrorHtml;
    /**
     * Index from the launching intent's AutoPlayTrack extra; -1 means no autoplay is waiting.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu then applies
     * it once the refresh item is found.
     */
    private boolean refreshAnimating;
    private boolean retainingInstance;

    /**
     * True while the track-info dialog is showing; the dialog's OK and cancel handlers reset it,
     * and onCreate uses it to choose the playlist load's maximum age.
     */
    boolean showingTrackInfo;

    private static final String KEY_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * IDs for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Last error text shown in the track title view; saved so onCreate can show it again.
     */
    private String statusText;
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Resolved once in onCreate when still -1; used for the fallback share text.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Refreshed from the podcast preferences each time the activity starts.
     */
    private PlayerMode playMode = PlayerMode.STREAM;

    /**
     * Target of a ringtone-type action held while permission dialogs or the settings screen are
     * open; -1 in both fields means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Asks the playlist manager to load the saved JSON file. maxAge is in milliseconds; DAY_IN_MILLIS
     * is 24 h. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.action.LOAD",
                null, this, Podcast27456_PlaylistManager.class);
        loadIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.FILENAME",
                "Podcast27456_playlist.json");
        loadIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * True only for a non-null string that differs from lastErrorHtml; a null argument gives
     * false.
     */
    private boolean isChangedFrom(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Before Android M no runtime check exists, so the answer is true; from M on, the system's
     * write-settings grant decides.
     */
    private boolean canWriteSettings() {
        boolean allow = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }

        return allow;
    }

    /**
     * Explains the need for the write-settings grant and, on OK, opens the system screen for this
     * package with request code 50. onActivityResult checks code 50 again and goes on to the
     * storage request with the saved target.
     */
    private void requestWriteSettingsPermission(final int type, int itemId) {
        pendingPermissionType = type;
        pendingTrackIndex = itemId;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open settings
                        Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralsator.souratalkahfsheikhalijaber"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener clickListener,
                                       final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reacts to player broadcasts only while the service holds this activity's list, so updates
     * from another list's playback do not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.STATE");
                int playerType = intent.getIntExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 0);

                // Any change of player state redraws the whole list so every row's play indicator
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates from the service feed the same seek bar and time label that
                // progressUpdater writes to.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ralsator.souratalkahfsheikhalijaber.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = FormatUtils.formatMillis(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(timeText);
                    }
                }
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.ERROR".equals(action)) {
                // Player errors replace the text in the track title view through setStatusText.
                String errorMessage = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it is still saved in the instance
     * state and shown after recreation.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Reacts to cache service broadcasts: redraws on status changes, tells the user when a
     * downloaded file of this list is deleted, rescans after a cache file loads, and shows errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // The toast appears only when the deleted file belongs to an item of this
                        // activity's list.
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast27456.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FILENAME");
                // Only the shared cache file and this activity's older file trigger a rescan and a
                // redraw; loads of other cache files are ignored.
                if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") ||
                        cacheFileName.equals("Podcast27456_cache.dat"))) {
                    loadCacheTask = new LoadCacheTask();
                    if (loadCacheTask != null) {
                        loadCacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.ERROR_MESSAGE");
                // Only non-empty error messages reach the user.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast27456.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes results from the playlist manager: a loaded or expanded list replaces the activity's
     * list, a missing list starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: the service follows the new list only
                // if it holds no list or holds the old version of this one, so playback of another
                // list is left alone.
                boolean changeCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Each load resets repeat to OFF and takes the shuffle mode from getShuffleMode,
                // whatever the saved file held.
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // The manager returns its result through a static slot rather than through the
                // broadcast itself.
                Playlist newPlaylist = Podcast27456_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // The service is brought up to date before the adapter, so the rows drawn next
                    // already see the service's current index and state.
                    setLoadedPlaylistInService(playlist);

                    updateAdapter();

                    // A list that has just been loaded is handed back to the manager to save.
                    savePlaylist();

                    if (changeCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded list, the list is rebuilt from the resource
                // arrays by expandPlaylist.
                expandPlaylist();
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changeCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast27456_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    setLoadedPlaylistInService(playlist);

                    updateAdapter();

                    // No save call here: expandPlaylist already asked the manager to save after
                    // expanding.
                    if (changeCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops whether or not an expanded list came back.
                stopRefreshAnimation();
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error stops the spinner; other error statuses change
                        // nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track if it plays the same list.
    private void setLoadedPlaylistInService(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so playlist and newPlaylist are
        // the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before matches is used.
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service plays a different list: the method returns without touching
                        // the service, so its playback and list stay as they were.
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // by equality and then by URI. For example, if the item now sits at index 5 in
                    // the reloaded list, 5 becomes the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so rows show play status at once;
                // this also happens when the lists matched.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Attaches the playlist to the list view, creating the adapter the first time and swapping the
     * list afterwards, then restores the scroll position. Autoplay happens only when the service
     * is stopped, or paused on another list, so running playback is never cut off.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The cache service may still be null when the adapter is first made; its connection
        // callback supplies the cache later.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistListener(this, this, this, playlist, audioCacheService));
        }
        else {
            PlaylistListener adapter = (PlaylistListener) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Without the service, autoplay waits: pendingAutoPlayTrack and autoPlayFirst stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                // The pending index is cleared even when playback was not started, so the request
                // is used only once.
                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Makes the index current, then, if the adapter has that item and the service is known, hands
     * the list to the service and sends a PLAY request, passing the saved progress as SEEK_TO so
     * playback resumes where it stopped. Without an adapter item or a service it does nothing
     * beyond moving the index.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistListener adapter = (PlaylistListener) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemId) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setClientActive(true);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TRACK_INDEX", itemId);

                if (audioCacheService != null) {
                    int seekPosition = audioCacheService.getProgress(item.uri);
                    // Only a non-negative saved progress is passed on; otherwise the play request
                    // carries no seek position.
                    if (seekPosition >= 0) {
                        playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.SEEK_TO", seekPosition);
                    }
                }

                startService(playIntent);
                // The title view reference is dropped so the next status update looks it up again.
                trackTitleView = null;
                // If the service is known but not bound, for instance after onStop unbound it,
                // playing binds it again.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index and a non-live item,
     * then asks SetRingtoneService to set the item as the chosen sound type; each failed check
     * ends in a toast.
     */
    private void setTrackAs(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        // A ringtone is set only when isCellPhone() holds, that is when there is no
                        // TelephonyManager or the phone type is not PHONE_TYPE_NONE. Notification and
                        // alarm sounds skip this check.
                        if (isCellPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            // The item and the playlist's audio folder travel to the service,
                            // which needs both to find the audio data.
                            setIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            setIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCellPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three supported sound types to display strings and throws IllegalArgumentException
     * for any other type; the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textResId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(textResId);
    }

    /**
     * Always returns "podcast_event".
     */
    private static String getEventName() {
        String actName = "Podcast";
        return actName.toLowerCase() + EVENT_NAME_SUFFIX;
    }

    /**
     * True when the service holds this list, whether or not it is actually playing; used to route
     * previous and next to the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it
     * afterwards; the result comes back as PLAYLIST_EXPANDED. The refresh spinner runs until that
     * broadcast or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast27456_PlaylistManager.class);

        // The list built here has no tracks; it carries only the ID, modes and detail activity,
        // and it is placed in the manager's static slot before the start request.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast27456/podcast_playlist_2";
        expander.sortMode = Playlist.SortMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.ralsator.souratalkahfsheikhalijaber.Podcast27456_Episode";
        Podcast27456_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast27456_track_files);
        expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast27456_track_titles);
        expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast27456_track_descriptions);
        expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast27456_track_types);
        expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.FILENAME",
                "Podcast27456_playlist.json");
        expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Always returns SEQUENTIAL: the variable is set to SEQUENTIAL before the null test, so the
     * branch that consults the playlist or service does not run.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Puts the activity's list in the manager's static slot, then asks the manager to write it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.action.SAVE",
                null, this, Podcast27456_PlaylistManager.class);
        saveIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.FILENAME",
                "Podcast27456_playlist.json");
        Podcast27456_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Swaps the refresh item's view for a progress layout when the menu exists. Otherwise
     * refreshAnimating is set so that onCreateOptionsMenu starts the spinner once the item is
     * found; after the spinner is applied the flag reads false.
     */
    private void startRefreshAnimation() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        refreshAnimating = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Scrolls to the index stored under listIndex in the activity's private preferences; 0 when
     * nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state name and current index, in the activity's private preferences with commit;
     * nothing is stored without a layout manager.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the shared checker says so for "material".
        if (parentChecker.isReachable(this, "material")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Names of the possible parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27456_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Sets up the list view, restores dialog and status state from the bundle, reads any autoplay
     * index, then gets a playlist: through the manager for expandable lists, or built at once from
     * the resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27456_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so item changes need no new layout
        // of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastErrorHtml = savedInstanceState.getString(KEY_LAST_ERROR_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                // A fetch that was under way counts as a showing dialog, which also affects the
                // load's maximum age below.
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            // A spinner that was running before recreation starts again once the menu is built.
            refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent can name a track to play; -1 when it does not.
            pendingAutoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already loading or expanding, for example after a rotation mid-load,
        // no second request is sent; its broadcast delivers the result.
        if (!Podcast27456_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27456_track_types,
                    R.array.Podcast27456_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved list younger than DateUtils.DAY_IN_MILLIS is accepted; while
                // the track-info dialog is being restored, the load is sent with a maximum age of
                // 0.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable list is built here synchronously from the four resource arrays;
                // autoplay waits in updateAdapter until the service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast27456/podcast_playlist_2";
                expander = expander.addTracks(this, R.array.Podcast27456_track_files,
                        R.array.Podcast27456_track_titles, R.array.Podcast27456_track_descriptions,
                        R.array.Podcast27456_track_types);
                expander.sortMode = Playlist.SortMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.ralsator.souratalkahfsheikhalijaber.Podcast27456_Episode";
                playlist = expander.build();
                updateAdapter();
            }
        }
        else {
            // On a fresh start with the manager busy, expandability is worked out here; after
            // recreation it came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27456_track_types,
                        R.array.Podcast27456_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the busy manager is expanding, the spinner is shown, or queued until the menu
            // exists.
            if (Podcast27456_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Supplies the audio_main layout as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int titleTextColor) {
        // A theme colour of -1 leaves the stored toolbar colour unchanged.
        if (themeColor != -1) {
            toolbarColor = themeColor;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad once more when the delayed ad load fires.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the list to the service and plays its current index, or index 0 when
            // there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 2);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this list; otherwise only
                // the local current index moves and the rows redraw, with nothing played.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String status = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String status = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // showing a toast each time; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            else {
                return;
            }
        }
    }

    /**
     * Opens the episode detail screen for the tapped index, passing the list through the manager's
     * static slot, and launches it only after AdLoader's interstitial step.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing detail screen in the task instead of stacking a
     * new one.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        Intent showDescriptionIntent = new Intent(this, Podcast27456_Episode.class);
        showDescriptionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showDescriptionIntent.putExtra("TRACK_INDEX", itemIndex);
        Podcast27456_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new ActivityStarter(this, showDescriptionIntent));
    }

    /**
     * Adds context menu entries suited to the item's cache and play state; each entry's item ID is
     * the playlist index for onContextItemSelected. Remote items without a cached copy get the
     * download and stream set; local or cached items get the play set.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the cache service no play or download entries are added; only share can
            // still appear.
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.hasCachedCopy(item.uri)) {
                    if (downloadEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheState state;
                        // Download is offered unless the item is already QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; "download and play" is also hidden while the item
                        // is STREAMING.
                        boolean canDownload = audioCacheService != null &&
                                (state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY_GROUP_ID, itemIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD_GROUP_ID, itemIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean downloading = audioCacheService != null &&
                            audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    // Cancel appears only while a download is running.
                    if (downloading) {
                        menu.add(MENU_CANCEL_DOWNLOAD_GROUP_ID, itemIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = item.uri;
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStream = audioCacheService != null &&
                            (streamState = audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(MENU_STREAM_GROUP_ID, itemIndex, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // The item counts as current only if the service holds this list and the index
                    // is the list's current one.
                    boolean isCurrentItem = audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex);
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(MENU_PAUSE_GROUP_ID, itemIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // The current item gets stop while playing or paused, and rewind when the
                    // player is past 0; any other item gets rewind when its saved progress is
                    // above 0.
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP_GROUP_ID, itemIndex, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null &&
                                audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_REWIND_GROUP_ID, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        int position = audioCacheService.getProgress(item.uri);
                        if (position > 0) {
                            menu.add(MENU_REWIND_GROUP_ID, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    // In the local branch the play state is read from the playlist's playerState,
                    // which setLoadedPlaylistInService and the service keep up to date, rather
                    // than from the service.
                    boolean isCurrentItem = audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex);
                    AudioService.PlaybackState playerState = playlist.playerState;
                    // Play is offered unless this item is current and Playing.
                    if (!isCurrentItem || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_PLAY_GROUP_ID, itemIndex, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        // Preparing counts as playing here, so pause is offered while the track is
                        // still being prepared.
                        boolean currentItemPlaying =
                                playerState == AudioService.PlaybackState.Playing ||
                                        playerState == AudioService.PlaybackState.Preparing;
                        if (currentItemPlaying) {
                            menu.add(MENU_PAUSE_GROUP_ID, itemIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_STOP_GROUP_ID, itemIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null &&
                                audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_REWIND_GROUP_ID, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        int position = audioCacheService.getProgress(item.uri);
                        if (position > 0) {
                            menu.add(MENU_REWIND_GROUP_ID, itemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items that have a cached copy.
                    if (item != null && audioCacheService.hasCachedCopy(item.uri)) {
                        menu.add(MENU_DELETE_GROUP_ID, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareAllowed) {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item ID is the playlist index; an ID of -1 or an unknown group goes to the superclass.
     * Every handled group returns true even when it acted on nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_DOWNLOAD_AND_PLAY_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Every download-and-play request gets a new request code so its
                            // PendingIntent does not replace one made for another item.
                            int requestCode = RequestCodeGenerator.next();
                            PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, itemIndex,
                                    audioItem.title, requestCode);
                            if (autoPlayIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise an intent starts the service with the same URI,
                                // autoplay flag and PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case MENU_DOWNLOAD_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // A plain download calls downloadAudio with false, the same call
                                // the scan uses for queued items.
                                audioCacheService.downloadAudio(audioItem.uri, false);
                            }
                            else {
                                Intent intent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_CANCEL_DOWNLOAD_GROUP_ID: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_STREAM_GROUP_ID:
                case MENU_PLAY_GROUP_ID: {
                    // Stream and play share one path; playTrack sends the same PLAY request for
                    // both.
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_PAUSE_GROUP_ID: {
                    // Pause and stop act only when the index is the current one in the service's
                    // list; a stale menu entry for another item does nothing.
                    boolean isCurrentItem = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex);
                    if (isCurrentItem) {
                        audioService.playerType = 2;
                        audioService.setClientActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }
                case MENU_STOP_GROUP_ID: {
                    boolean isCurrentItem = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex);
                    if (isCurrentItem) {
                        audioService.playerType = 2;
                        audioService.setClientActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                }
                case MENU_DELETE_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_REWIND_GROUP_ID: {
                    // Rewind needs the service even for items that are not current. The current
                    // item is sought to 0 in the player and its saved progress reset; any other
                    // item only has its saved progress reset.
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (isCurrentItem) {
                            audioService.playerType = 2;
                            audioService.setClientActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            rewound = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            rewound = true;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    if (ringtoneAllowed) {
                        // Writing system settings is checked first. requestStoragePermission then asks
                        // for storage access.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                }
                // Notification sounds go through the same checks as ringtones: the write-settings
                // grant first, then storage access.
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share text comes from describeItem; the result goes out as a plain-text
                    // ACTION_SEND.
                    if (shareAllowed) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String intentText = describeItem(audioItem);
                                if (intentText.length() == 0) {
                                    intentText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, intentText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                }
                // Group 6 stores the item and opens the progress dialog; the actual fetch starts
                // in onPrepareDialog, so a recreated dialog starts it again.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items based on the
     * flags. A spinner that was asked for before the menu existed is applied here once the refresh
     * item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track shows only when the service holds this list and the list has a
        // current index; supportInvalidateOptionsMenu calls re-run this check.
        MenuItem currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackMenuItem != null) {
            currentTrackMenuItem.setVisible(playlist != null && audioService != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.getCurrentIndex() != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.share:
                String intentText = "";
                // Share text prefers the service's now-playing text, unless it equals the no_track
                // string, followed by the current item's URI; then the local current item's
                // description; and last the listening_to text with the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String playerTitle = audioService.getNowPlayingText();
                    if (playerTitle != null && playerTitle.length() > 0 &&
                            !playerTitle.equals(getString(R.string.no_track))) {
                        intentText = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (intentText.length() > 0) {
                            intentText += " ";
                        }
                        intentText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    intentText = describeItem(playlist.getCurrentItem());
                }
                if (intentText.length() == 0) {
                    intentText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendTextIntent = new Intent(Intent.ACTION_SEND);
                sendTextIntent.setType("text/plain");
                sendTextIntent.putExtra(Intent.EXTRA_TEXT, intentText);
                startActivity(sendTextIntent);
                break;
            case R.id.refresh: {
                // The scroll position and player state are saved before the list is rebuilt, so
                // restoreScrollPosition can return to the same row.
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                // Opens the detail screen for the current track only when the service holds this
                // list and an index is current; otherwise a toast says there is none.
                boolean currentTrack = playlist != null && audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist());
                int itemIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                if (currentTrack && itemIndex != -1) {
                    Intent showDescriptionIntent = new Intent(this, Podcast27456_Episode.class);
                    showDescriptionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    showDescriptionIntent.putExtra("TRACK_INDEX", itemIndex);
                    Podcast27456_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(showDescriptionIntent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Both shuffle choices end in the superclass's handling of the item.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                retval = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                retval = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices from the menu apply without a toast; without a playlist the
                // superclass handles the item.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    retval = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    retval = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    retval = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;
            }
            // Stop sends the service's stop action, and does nothing before the service has
            // connected.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // if the grant is now present, the flow goes on to storage permission for the saved
        // target, and otherwise the target is dropped.
        if (requestCode == 50) { // Write settings
            if (canWriteSettings()) {
                // Both pending values must be set; a target already cleared by a dialog callback
                // is not used again.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The codes 1 to 3 are the permission types from requestStoragePermission. The pending fields
        // are reset afterwards for every code.
        switch (requestCode) {
            case 1:
                // An empty result array, which arrives when the request is interrupted, counts as
                // a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the managed dialogs: the track-info dialog around an inflated view kept in
     * trackInfoView, and an indeterminate progress dialog shown while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears the flag, so it is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so it is built fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills each section,
     * hiding the empty ones; for the progress dialog it starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView;

                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each section's heading, divider line and text are shown or hidden together, so
                // an empty field leaves no stray heading.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so that it runs
                        // after the dialog's views have been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch remote metadata only when their URI differs from
                // lastErrorHtml; otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isChangedFrom(item.uri)) {
                        pendingTrackInfoItem = item;

                        MetadataListener callback = new MetadataListener() {

                            @Override
                            public void onMetadataReady(TrackMetadata metadata) {
                                if (metadata == null) {
                                    // A null result is replaced by the empty metadata, so
                                    // showTrackInfo always receives an object.
                                    metadata = TrackMetadata.empty();
                                }

                                showTrackInfo(item, metadata);
                            }
                        };

                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;

                    // For non-live items the callback passes empty metadata, so their dialog shows
                    // the title and description only.
                    MetadataListener callback = new MetadataListener() {

                        @Override
                        public void onMetadataReady(TrackMetadata metadata) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String url = item.uri;
                            // Asset paths join the playlist's audio folder and the item's URI with
                            // "/"; a null or empty folder uses the URI alone. For example, folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3".
                            String folder = playlist.audioFolder;
                            String fullPath;
                            if (folder == null || "".equals(folder)) {
                                fullPath = url;
                            }
                            else {
                                fullPath = folder + "/" + url;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoDescription = item.description;
                                        trackInfoArtist = null;
                                        trackInfoAlbum = null;
                                        trackInfoYear = null;
                                        trackInfoShoutcast = null;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are read from their URI
                        // by the stream metadata task.
                        StreamMetadataTask audioFileTask = new StreamMetadataTask(callback);
                        trackInfoTask = audioFileTask;
                        audioFileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No item is pending, for instance when a restored dialog's fetch already
                // finished, so the progress dialog is simply closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Saves what is needed to rebuild the dialogs and spinner after recreation; the scroll offset
     * is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_ERROR_HTML, lastErrorHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to a stopped screen, an expandable list is refreshed according to the manager's
     * stored status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistManagerStatus managerStatus = Podcast27456_PlaylistManager.readStatus(this);
            if (managerStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (managerStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Reads the play mode, binds the audio service and starts and binds the cache service unless
     * they are already bound or binding, then registers the four broadcast receivers that onStop
     * removes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent startIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, for example to finish downloads.
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast27456_cache.dat");
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every start registers a fresh set once.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfsheikhalijaber.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Scroll position and player state are saved on every pause, so they survive even if the
     * process is later killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the scan,
     * unbinds both services, unregisters the receivers and drops view references. The audio
     * service reference stays until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast27456_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The scan is cancelled before unbinding, as the services it holds are about to be
        // released.
        if (loadCacheTask != null) {
            loadCacheTask.cancel(true);
            loadCacheTask = null;
        }

        // A binding still pending is unbound too, so that a later start binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter is detached from the cache before the cache service is released, so rows
        // stop reading from it.
        PlaylistListener adapter = (PlaylistListener) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }

        // The cache save is requested while the reference is still held; once the cache service is
        // unbound the reference is set to null.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again lazily by setStatusText and the progress updates.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A metadata fetch still running is cancelled so its callback does not post dialog work
        // for a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Only here is the audio service reference dropped; onStop's unbinding leaves it in place.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
