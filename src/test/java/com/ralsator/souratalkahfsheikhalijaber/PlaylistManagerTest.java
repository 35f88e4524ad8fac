/*
 * Drives the audio screen's and the podcast screen's playlist managers through LOAD, EXPAND, SAVE
 * and CANCEL intents started with startService, as the screens start them. setUp starts FeedServer
 * and a ServiceHost, then registers one local receiver for five broadcast kinds of both screens;
 * the receiver records each broadcast as "KIND STATUS FILENAME PLAYLIST_ID". run starts an intent,
 * pumps the host until the expected count of broadcasts is in, and lets pending work finish. taken
 * then returns and clears the record, so each assertion sees only the broadcasts of the last
 * action, including any unexpected extra one.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsator.souratalkahfsheikhalijaber.stubs.FeedServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Each playlist manager action, started by intent as the screens start it, with its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends with a dot so names are built by joining, e.g. PKG + "Audio222551" +
     * ".PlaylistManager.action.LOAD".
     */
    private static final String PKG = "com.ralsator.souratalkahfsheikhalijaber.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String AUDIO = "Audio222551";
    /**
     * Every test loops over both screens; in the helpers AUDIO selects the audio manager class and
     * any other name selects the podcast one.
     */
    private static final String[] SCREENS = {AUDIO, "Podcast27456"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast, in arrival order, filled by the receiver and emptied by taken.
     */
    private final List<String> received = new ArrayList<>();
    private FeedServer feed;
    private ServiceHost host;

    @Before
    public void setUp() {
        feed = FeedServer.start();
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        // An intent filter rejects an intent that carries a category the filter lacks, so the
        // default category lets broadcasts sent with it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : SCREENS) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The text after the last dot is the kind, and a missing extra prints as "null",
                // e.g. "PLAYLIST_NOT_LOADED NOT_FOUND Audio222551_playlist.json null".
                received.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS")
                        + " " + intent.getStringExtra(EXTRA + "FILENAME") + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
        feed.stop();
    }

    @Test
    public void loadReportsFreshStaleAndMissing() throws Exception {
        for (String screen : SCREENS) {
            String file = screen + "_playlist.json";
            // 86400000 ms is one day; no file has been saved yet, so the manager reports
            // NOT_FOUND.
            run(load(screen, 86400000L), 1);
            assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND " + file + " null]", taken());
            assertEquals(PlaylistManagerStatus.NOT_FOUND, status(screen));

            Playlist saved = new Playlist();
            saved.id = screen + "/list";
            saved.items.add(new AudioItem("a.wav", "A", null, AudioItem.TrackType.ASSET));
            // Writes to the app-private file whose name the LOAD intent carries, so the next LOAD
            // finds it.
            new Playlist.PlaylistStore(saved).save(app, file);
            run(load(screen, 86400000L), 1);
            assertEquals("[PLAYLIST_LOADED null " + file + " " + saved.id + "]", taken());
            assertEquals(PlaylistManagerStatus.FRESH, status(screen));
            assertEquals("a.wav", current(screen).getUri(0));

            File path = app.getFileStreamPath(file);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), "UTF-8"));
            // Backdates savedTimeMillis by 90,000,000 ms (25 h), past the 86,400,000 ms (24 h)
            // maximum age, so the next LOAD reports STALE instead of loading.
            Files.write(path.toPath(), json.put("savedTimeMillis", System.currentTimeMillis() - 90000000L)
                    .toString().getBytes("UTF-8"));
            run(load(screen, 86400000L), 1);
            assertEquals("[PLAYLIST_NOT_LOADED STALE " + file + " null]", taken());
            // createLoadIntent, which the service's play intent carries, turns the age check off.
            run(screen.equals(AUDIO) ? Audio222551_PlaylistManager.createLoadIntent(app, file)
                    : Podcast27456_PlaylistManager.createLoadIntent(app, file), 1);
            assertEquals("[PLAYLIST_LOADED null " + file + " " + saved.id + "]", taken());
        }
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() throws Exception {
        // The podcast's one entry is the feed, the audio screen's are assets.
        for (String screen : SCREENS) {
            String file = screen + "_playlist.json";
            // The expanded list takes its id from the empty playlist handed over here, which is
            // why PLAYLIST_EXPANDED carries screen + "/list".
            shell(screen);
            // Two broadcasts are awaited because SAVE_AFTER_EXPANDING is set: first
            // PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
            run(expand(screen, file), 2);
            assertEquals("[PLAYLIST_EXPANDED null null " + screen + "/list, PLAYLIST_SAVED null " + file + " null]", taken());
            assertEquals(PlaylistManagerStatus.SAVED, status(screen));
            Playlist expanded = current(screen);
            assertEquals(2, expanded.size());
            // The manager hands the very same instance to AudioService, not a copy.
            assertSame(expanded, host.service(AudioService.class).getPlaylist());
            // Reloads the file from disk and compares an entry, showing that the saved file holds
            // the expanded list.
            Playlist.PlaylistStore store = new Playlist.PlaylistStore();
            store.load(app, file);
            assertEquals(expanded.getUri(1), store.toPlaylist(app).getUri(1));
        }
    }

    @Test
    public void saveWritesTheHandedOverPlaylist() {
        for (String screen : SCREENS) {
            String file = screen + "_playlist.json";
            // This SAVE comes before shell, and the expected ERROR_SAVING shows the manager
            // reports an error when it has no handed-over playlist to write.
            run(intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", file), 1);
            assertEquals("[ERROR ERROR_SAVING " + file + " null]", taken());
            shell(screen);
            run(intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", file), 1);
            assertEquals("[PLAYLIST_SAVED null " + file + " null]", taken());
            assertEquals(PlaylistManagerStatus.SAVED, status(screen));
            assertEquals(true, app.getFileStreamPath(file).exists());
        }
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // Cancelled before the expansion starts: one ERROR, the status stays CANCELLED_EXPANDING.
        shell("Audio222551");
        // Started without waiting, ahead of the EXPAND that run waits on.
        app.startService(intent("Audio222551", "CANCEL"));
        run(expand("Audio222551", "Audio222551_playlist.json"), 1);
        assertEquals("[ERROR CANCELLED_EXPANDING null Audio222551/list]", taken());
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status("Audio222551"));
        // Cancelled while the feed does not answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            // Bounds accept to 10 s, so the test fails with a timeout instead of hanging if no
            // request comes.
            silent.setSoTimeout(10000);
            shell("Podcast27456");
            app.startService(expand("Podcast27456", "Podcast27456_playlist.json"));
            // Lets the manager start the expansion and open its connection before accept blocks.
            host.settle();
            // accept returns once the feed request has connected, so the CANCEL below reaches the
            // manager while the expansion waits on the network; the socket stays open until the
            // cancel's broadcast arrives.
            try (Socket request = silent.accept()) {
                run(intent("Podcast27456", "CANCEL"), 1);
            }
            assertEquals("[ERROR CANCELLED_EXPANDING null Podcast27456/list]", taken());
            assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status("Podcast27456"));
        }
    }

    /** Hands over an empty list, as the screens do before EXPAND and SAVE. */
    private void shell(String screen) {
        // With no tracks added, build gives an empty playlist that carries only the id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = screen + "/list";
        if (screen.equals(AUDIO)) {
            Audio222551_PlaylistManager.setCurrentPlaylist(expander.build());
        } else {
            Podcast27456_PlaylistManager.setLoadedPlaylist(expander.build());
        }
    }

    private Intent expand(String screen, String file) {
        // Without SAVE_AFTER_EXPANDING only PLAYLIST_EXPANDED would follow.
        Intent intent = intent(screen, "EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        String[] arrays = {"files", "titles", "descriptions", "types"};
        String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        // Looks up the four array resources by name, e.g. "Audio222551_track_files"; getIdentifier
        // returns 0 when no such resource exists.
        for (int i = 0; i < 4; i++) {
            intent.putExtra(EXTRA + extras[i], app.getResources().getIdentifier(screen + "_track_" + arrays[i], "array", app.getPackageName()));
        }
        return intent;
    }

    private Intent load(String screen, long maxAge) {
        return intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent intent(String screen, String action) {
        // An explicit intent: the action names the job and the class routes it to that screen's
        // manager.
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app, manager(screen));
    }

    /** Starts the intent and waits for the manager's broadcasts. */
    private void run(Intent intent, int broadcasts) {
        app.startService(intent);
        // Waits at most 10000 ms; the settle afterwards lets remaining work finish, so a surplus
        // broadcast also ends up in received and breaks the exact-list assertions.
        host.runUntil(() -> received.size() >= broadcasts, 10000);
        host.settle();
    }

    private String taken() {
        // ArrayList.toString gives "[a, b]", the form the expected strings use.
        String s = received.toString();
        received.clear();
        return s;
    }

    private Class<?> manager(String screen) {
        return screen.equals(AUDIO) ? Audio222551_PlaylistManager.class : Podcast27456_PlaylistManager.class;
    }

    private PlaylistManagerStatus status(String screen) {
        return screen.equals(AUDIO) ? Audio222551_PlaylistManager.readStatus(app)
                : Podcast27456_PlaylistManager.readStatus(app);
    }

    private Playlist current(String screen) {
        return screen.equals(AUDIO) ? Audio222551_PlaylistManager.getCurrentPlaylist()
                : Podcast27456_PlaylistManager.getLoadedPlaylist();
    }
}
