package com.ralsator.souratalkahfsheikhalijaber;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays one playlist at a time with a MediaPlayer. Screens hand their list over through the
 * binder and send commands as intents. Every report is a local broadcast, sent after the list's
 * playerState and current index are updated, because the screens drop broadcasts for a list that
 * is not the service's.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.ralsator.souratalkahfsheikhalijaber.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The running service, for the playlist managers' hand-over. Written and read on the main
     * thread only.
     */
    private static AudioService instance;

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Which screen's player owns playback (0 audio list, 2 podcast); sent with STATE_CHANGED. */
    public int playerType;
    /** Where the next track starts (ms) when PLAY carries no SEEK_TO. Used once. */
    public int startPosition;
    /** Index of the loaded track in the playlist, -1 before the first one. */
    public int currentTrackIndex = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem = AudioItem.empty();
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean fromCache;
    private int seekOnPrepared;
    /** Whether the next track may start where the cache saved its position. Reset after use. */
    private boolean autoResume = true;
    /** A bound screen uses the service's list, so lists from the managers are not taken over. */
    private boolean clientActive;
    /** A screen handed its list over and is about to send PLAY for it. */
    private boolean startRequested;
    /** A cold-start PLAY waiting for the manager to load this list. */
    private String pendingPlaylistId;
    private int pendingTrack;
    private int pendingSeek;
    private AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** Posted only while playing: reports and saves the position every second. */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            int position = player.getCurrentPosition();
            if (isCacheable()) {
                cache.setProgress(currentItem.uri, position);
            }
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position)
                    .putExtra(EXTRA_FILE, currentItem.uri));
            handler.postDelayed(this, 1000);
        }
    };

    /** Called by the playlist managers on their worker thread after a fresh load. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist managers on their worker thread with the list they expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * On the main thread, the running service plays the list it was waiting for. Otherwise it
     * takes the list only while stopped and while no screen is using or about to play its own.
     */
    private static void handOver(final Playlist list) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            if (service == null || list == null) {
                return;
            }
            if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(list.id)) {
                service.pendingPlaylistId = null;
                service.playlist = list;
                service.play(service.pendingTrack, service.pendingSeek);
            } else if (!service.clientActive && !service.startRequested && service.isStopped()) {
                service.playlist = list;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Bound with the cache's START action, as the screens bind it.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(ticker);
        release(getCurrentPosition());
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last screen has gone, so nobody uses the list or is about to play it.
        clientActive = false;
        startRequested = false;
        return false;
    }

    /** START needs no handling: it only starts or binds the service. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            startRequested = false;
            pendingPlaylistId = null;
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Sent after a download while another list or none is held: the manager loads
                // the list and hands it over through onPlaylistLoaded, which then plays it.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                pendingSeek = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                player.pause();
                if (isCacheable()) {
                    cache.setProgress(currentItem.uri, player.getCurrentPosition());
                }
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // Both play the track they move to; at an end of the list nothing changes.
            boolean moved = playlist != null && (ACTION_PREVIOUS.equals(action) ? playlist.previous()
                    : playlist.next(Playlist.AdvanceMode.MANUAL));
            if (moved) {
                startTrack(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * An invalid index means the list's current track, or the first. The loaded track is resumed
     * (and moved to seekTo if given) rather than started again.
     */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (!isStopped() && index == currentTrackIndex && item.isSameAs(currentItem)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (isPaused()) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index, seekTo);
        }
    }

    /**
     * Prepares the track asynchronously from its asset, its cached copy or its URI. Without a
     * seekTo it starts at startPosition, or where the cache saved it when autoResume allows.
     */
    private void startTrack(int index, int seekTo) {
        release(getCurrentPosition());
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = playlist.getItem(index);
        String title = currentItem.title;
        nowPlayingText = title != null && title.length() > 0 ? title : currentItem.uri;
        if (seekTo < 0) {
            seekTo = startPosition > 0 ? startPosition
                    : autoResume && isCacheable() ? Math.max(cache.getProgress(currentItem.uri), 0) : 0;
        }
        seekOnPrepared = seekTo;
        startPosition = 0;
        autoResume = true;
        fromCache = false;
        streaming = false;
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                String source = currentItem.uri;
                String cached = isCacheable() && cache.hasCachedCopy(source) ? cache.getCachedPath(source) : null;
                if (cached != null && new File(cached).exists()) {
                    source = cached;
                    fromCache = true;
                } else {
                    streaming = currentItem.isRemote();
                }
                player.setDataSource(this, Uri.parse(source));
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the list's repeat and shuffle modes; at the end with repeat off it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        release(0);
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Stopped goes first: the screens clear their title on Stopped and then show the error. */
    private void fail() {
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play)));
    }

    private void stop() {
        release(getCurrentPosition());
        setState(PlaybackState.Stopped);
        if (pendingPlaylistId == null) {
            stopSelf();
        }
    }

    /** Frees the player; the cache keeps the track's position (if known) and marks it stopped. */
    private void release(int position) {
        if (player != null) {
            player.release();
            player = null;
            if (isCacheable()) {
                if (position >= 0) {
                    cache.setProgress(currentItem.uri, position);
                }
                cache.setStatus(currentItem.uri, CacheItem.CacheState.STOPPED);
            }
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        handler.removeCallbacks(ticker);
        if (newState == PlaybackState.Playing) {
            handler.post(ticker);
        }
        if (isCacheable() && (newState == PlaybackState.Playing || newState == PlaybackState.Paused)) {
            cache.setStatus(currentItem.uri, newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : fromCache ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    /** Remote episodes that are not live streams are the ones the cache keeps. */
    private boolean isCacheable() {
        return cache != null && currentItem.isRemote() && !currentItem.type.isLiveStream();
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared, so its position and duration are valid. */
    public boolean isTrackLoaded() {
        return player != null && (isPlaying() || isPaused());
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
        } else {
            seekOnPrepared = ms;
        }
    }

    /** The track plays from the network rather than from a file, an asset or the cache. */
    public boolean isStreaming() {
        return !isStopped() && streaming;
    }

    public boolean isPlayingFromCache() {
        return !isStopped() && fromCache;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The last track started, or the empty item before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setClientActive(boolean clientActive) {
        this.clientActive = clientActive;
    }

    public void setStartRequested(boolean startRequested) {
        this.startRequested = startRequested;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
