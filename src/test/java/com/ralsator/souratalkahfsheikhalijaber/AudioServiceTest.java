/*
 * Tests AudioService on its own, with no screen. The service is bound with the START intent, given
 * a two-track list, driven with command intents, and its state and track broadcasts are recorded
 * as short strings. The receiver also checks, on each broadcast, that the service's held list
 * agrees with the service. Most tests compare the recorded sequence, for example "track 1",
 * "Preparing@1", "Playing@1", against what a command should produce. Time passes only through the
 * host, so track ends, position updates and delays are all set off by host.advance or host.settle.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsator.souratalkahfsheikhalijaber.stubs.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * AudioService driven as the screens drive it: bound with the START intent, handed a list through
 * the binder, commanded with explicit intents, and heard through its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.ralsator.souratalkahfsheikhalijaber.";
    /**
     * Advancing by this much always passes the end of a track that has just started, so the
     * end-of-track handling runs once per advance.
     */
    private static final int END = ServiceHost.TRACK_MILLIS + 500;

    private final ServiceHost host = new ServiceHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /** STATE_CHANGED as "State@index of the held list", TRACK_CHANGED as "track n", ERROR as "error: text". */
    private final List<String> events = new ArrayList<>();
    /** The last broadcast of each kind. */
    private final Map<String, Intent> last = new HashMap<>();
    private FeedServer feed;
    private AudioService service;
    private Playlist list;

    /** Reads the extras as the three screens' receivers do. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the shared prefix so the keys in last and the checks below use short names
            // such as "STATE_CHANGED".
            String action = intent.getAction().substring((P + "broadcast.").length());
            last.put(action, intent);
            Playlist held = service.getPlaylist();
            if (action.equals("STATE_CHANGED")) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // The screens act only on the service's list, so its state and index must be current.
                assertEquals(service.getState(), held.playerState);
                // These asserts run inside the broadcast, so they fail the test if a broadcast
                // goes out before the list's state and index are updated.
                assertEquals(held.getCurrentIndex(), service.currentTrackIndex);
                AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
                assertTrue(item.isSameAs(held.getCurrentItem()));
                events.add(state + "@" + held.getCurrentIndex());
            } else if (action.equals("TRACK_CHANGED")) {
                int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
                assertEquals(index, held.getCurrentIndex());
                events.add("track " + index);
            } else if (action.equals("ERROR")) {
                events.add("error: " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
    };

    @Before
    public void bind() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // PLAYER_TYPE 0 is the value later read back from STATE_CHANGED in
        // playReportsPreparingThenPlayingTheAssetTrack.
        app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service is reached through the binder's serviceRef, so the tests call its
                // methods directly as well as through intents.
                service = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The settle delivers onServiceConnected; without it, service is still null at setPlaylist
        // below.
        host.settle();
        list = build("Audio222551/playlist_0", R.array.Audio222551_track_files, R.array.Audio222551_track_titles,
                R.array.Audio222551_track_descriptions, R.array.Audio222551_track_types);
        service.setPlaylist(list);
    }

    @After
    public void tearDown() {
        host.close();
        if (feed != null) {
            feed.stop();
        }
    }

    @Test
    public void playReportsPreparingThenPlayingTheAssetTrack() {
        play(1);
        // A new track gives a TRACK_CHANGED first, then Preparing and then Playing, all with index
        // 1.
        assertEquals(Arrays.asList("track 1", "Preparing@1", "Playing@1"), events);
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertEquals(0, last.get("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertEquals("Placeholder tone 2", last.get("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Placeholder tone 2", service.getNowPlayingText());
        assertEquals(ServiceHost.TRACK_MILLIS, service.getDuration());
        // Tracks from the app's own arrays are not streamed.
        assertFalse(service.isStreaming());

        host.advance(3000);
        Intent position = last.get("POSITION_CHANGED");
        assertEquals("track2.wav", position.getStringExtra(P + "extra.FILE"));
        assertEquals(3000, position.getIntExtra(P + "extra.SEEK_POSITION", 0), 100);
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumesIt() {
        play(0);
        host.advance(5000);
        command(service.getPauseAction());
        assertEquals("Paused@0", events.get(events.size() - 1));
        assertEquals(AudioService.PlaybackState.Paused, list.playerState);
        int paused = service.getCurrentPosition();
        host.advance(5000);
        // Another 5000 ms pass while paused and the position stays where it was.
        assertEquals(paused, service.getCurrentPosition());

        events.clear();
        play(0);
        // Resuming a loaded track sends only Playing, with no TRACK_CHANGED or Preparing.
        assertEquals(Arrays.asList("Playing@0"), events);
        host.advance(1000);
        assertEquals(paused + 1000, service.getCurrentPosition(), 100);
    }

    @Test
    public void stopReleasesTheTrackAndPlayStartsItAfresh() {
        play(0);
        host.advance(5000);
        command(service.getStopAction());
        assertEquals("Stopped@0", events.get(events.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
        assertFalse(service.isTrackLoaded());
        // Once the track is released, position and duration both read -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());

        events.clear();
        play(0);
        // After a stop, play loads the track again from the start, with the full three-event
        // sequence.
        assertEquals(Arrays.asList("track 0", "Preparing@0", "Playing@0"), events);
        assertEquals(0, service.getCurrentPosition(), 100);
    }

    @Test
    public void nextAndPreviousPlayTheNeighbourButNotPastTheEnd() {
        play(0);
        events.clear();
        command(service.getNextAction());
        assertEquals(Arrays.asList("track 1", "Preparing@1", "Playing@1"), events);
        assertEquals("Placeholder tone 2", service.getNowPlayingText());

        events.clear();
        command(service.getNextAction());
        // At the last track Next sends nothing and playback keeps going.
        assertEquals(Arrays.asList(), events);
        assertTrue(service.isPlaying());

        command(service.getPreviousAction());
        assertEquals(Arrays.asList("track 0", "Preparing@0", "Playing@0"), events);
        assertEquals("track1.wav", service.getCurrentItem().uri);
    }

    @Test
    public void seekMovesThePlayingPausedAndStartingTrack() {
        play(0);
        service.seekTo(30000);
        host.advance(2000);
        // A seek to 30000 ms followed by 2000 ms of play gives about 32000 ms.
        assertEquals(32000, last.get("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0), 100);

        command(service.getPauseAction());
        service.seekTo(10000);
        host.settle();
        assertEquals(10000, service.getCurrentPosition());

        // The episode screen resumes with the seek bar's position.
        send(playIntent(0).putExtra(P + "extra.SEEK_TO", 45000));
        assertTrue(service.isPlaying());
        assertEquals(45000, service.getCurrentPosition(), 100);

        // A different index with SEEK_TO loads that track and starts it at 20000 ms.
        send(playIntent(1).putExtra(P + "extra.SEEK_TO", 20000));
        assertEquals(20000, service.getCurrentPosition(), 100);

        // startPosition applies to the next track only.
        service.startPosition = 15000;
        play(0);
        assertEquals(15000, service.getCurrentPosition(), 100);
        // The next play starts at 0 because startPosition was used up by the track before.
        play(1);
        assertEquals(0, service.getCurrentPosition(), 100);
    }

    @Test
    public void trackEndMovesOnByRepeatAndShuffleModes() {
        // OFF: on to the next track, then stop at the end.
        play(0);
        events.clear();
        host.advance(END);
        assertEquals(Arrays.asList("track 1", "Preparing@1", "Playing@1"), events);
        events.clear();
        // With repeat off, the end of the last track stops playback and leaves index 1 selected.
        host.advance(END);
        assertEquals(Arrays.asList("Stopped@1"), events);

        // ONE_TRACK: the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        events.clear();
        host.advance(END);
        assertEquals(Arrays.asList("track 1", "Preparing@1", "Playing@1"), events);

        // ALL_TRACKS: from the last back to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        events.clear();
        host.advance(END);
        assertEquals(Arrays.asList("track 0", "Preparing@0", "Playing@0"), events);

        // Shuffle (the order starts at the selected track 1) with repeat OFF: track 0 comes
        // second, then playback stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getStopAction());
        // The shuffled order is built from the selected index, so index 1 is set before shuffle().
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        play(1);
        events.clear();
        host.advance(END);
        host.advance(END);
        // Both ends in one sequence: track 1 ends and gives track 0, then track 0 ends and
        // playback stops there.
        assertEquals(Arrays.asList("track 0", "Preparing@0", "Playing@0", "Stopped@0"), events);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aSourceThatFailsToPrepareStopsAndReportsAnError() {
        String gone = "http://feeds.example.com/episodes/gone.wav";
        String broken = "http://feeds.example.com/episodes/broken.wav";
        // One source cannot be opened; the other opens but fails while preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(gone)), new IOException("gone"));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A preparation delay of -1 keeps the broken source from finishing preparation on its own,
        // so the test can raise the error while it is still preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ServiceHost.TRACK_MILLIS,
                source.equals(DataSource.toDataSource(broken)) ? -1 : 0));
        list = new Playlist.PlaylistExpander(app).addTracks(new String[]{gone, broken}, new String[]{"Gone", "Broken"},
                new String[]{"", ""}, new String[]{"remote", "remote"}).build();
        list.id = "failing";
        service.setPlaylist(list);
        String message = app.getString(R.string.error_unable_to_play);

        play(0);
        assertEquals(Arrays.asList("track 0", "Preparing@0", "Stopped@0", "error: " + message), events);

        events.clear();
        play(1);
        // The last player created is the one for the broken track, and the error is raised on it.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.settle();
        // The failure from the player's error callback gives the same Stopped and error events as
        // the failure when opening.
        assertEquals(Arrays.asList("track 1", "Preparing@1", "Stopped@1", "error: " + message), events);
        assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
    }

    /**
     * A finished download with autoplay sends the podcast screen's PLAY PendingIntent while the
     * service plays the audio list: the service has the manager load the podcast list, takes it
     * through onPlaylistLoaded and plays the episode from its cached copy, where it was left.
     */
    @Test
    public void autoplayAfterDownloadLoadsTheListAndPlaysTheCachedCopy() throws IOException {
        feed = FeedServer.start();
        // The cache is only used with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Playlist podcast = build("Podcast27456/podcast_playlist_2", R.array.Podcast27456_track_files,
                R.array.Podcast27456_track_titles, R.array.Podcast27456_track_descriptions, R.array.Podcast27456_track_types);
        // Saves the podcast list where the manager can load it, with the same content as the held
        // object that the end of the test compares against.
        new Playlist.PlaylistStore(podcast).save(app, "Podcast27456_playlist.json");
        // The audio list is playing when the download's PendingIntent comes, so the service has to
        // switch lists.
        play(0);
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        String episode = podcast.getUri(1);
        // The episode screen stores the seek bar's position before it asks for the download.
        cache.setProgress(episode, 20000);

        events.clear();
        assertTrue(cache.startDownload(episode, false, true,
                Podcast27456.buildPlayPendingIntent(app, podcast, 1, "Episode 1", 1)));
        // Waits up to 10000 ms for the service to hold an equal podcast list and be playing.
        host.runUntil(() -> podcast.isSameAs(service.getPlaylist()) && service.isPlaying(), 10000);

        // The service holds the list the manager loaded from the saved file, which equals podcast
        // but is a different object.
        assertNotSame(podcast, service.getPlaylist());
        assertEquals(Arrays.asList("track 1", "Preparing@1", "Playing@1"), events);
        assertEquals(episode, service.getCurrentItem().uri);
        assertTrue(service.isPlayingFromCache());
        assertEquals(20000, service.getCurrentPosition(), 100);
        // Player type 2 is the value in the podcast screen's PendingIntent, in place of the 0 set
        // when binding.
        assertEquals(2, last.get("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", -1));
    }

    private Playlist build(String id, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = id;
        return expander.addTracks(app, files, titles, descriptions, types).build();
    }

    private Intent playIntent(int index) {
        return new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index);
    }

    /** As the audio screen's playTrack: the list's index is set, then PLAY is sent. */
    private void play(int index) {
        list.setCurrentIndex(index);
        send(playIntent(index));
    }

    private void command(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    /**
     * Each command is settled before the test goes on, so the events from one command are all
     * recorded before the next.
     */
    private void send(Intent intent) {
        app.startService(intent);
        host.settle();
    }
}
