/*
 * Each test instance starts its own feed server and a loopback HTTP proxy, and sets the
 * http.proxyPort property to the proxy's port. A local-broadcast receiver logs every AudioCache
 * and FileDownloader broadcast in seen, and the helpers statuses, last and count answer assertions
 * from that log. Tests drive real activities: openList builds the podcast list, playDownloadFirst
 * opens an episode page in download-first mode and presses play, and the host runs services until
 * a condition holds. The gate latch holds "slow" responses halfway until a test or tearDown
 * releases it.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsator.souratalkahfsheikhalijaber.stubs.FeedServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.ralsator.souratalkahfsheikhalijaber.CacheItem.CacheState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Episode downloads through AudioCacheService, driven from the podcast list and the episode page.
 * Between the app and the feed server sits a test proxy that can hold an episode half sent, or
 * answer it with an HTML page or a 404.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PKG = "com.ralsator.souratalkahfsheikhalijaber.";
    /**
     * As the tests assert, track index 0 on the episode page is EP2 and index 1 is EP1.
     */
    private static final String EP1 = "http://feeds.example.com/episodes/episode1.wav";
    private static final String EP2 = "http://feeds.example.com/episodes/episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These field initialisers run once per test method, because JUnit creates a new instance for
     * each test. tearDown stops both servers.
     */
    private final FeedServer feed = FeedServer.start();
    private final HttpServer proxy = startProxy();
    /**
     * Counted down by a test to finish a slow download, and again in tearDown; an extra countDown
     * has no effect.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final List<Intent> seen = new ArrayList<>();
    private final List<Notification> progressNotes = new ArrayList<>();
    /** How the proxy answers episode requests: "slow", "html", "missing", or null to pass on. */
    private volatile String episodeMode;
    /**
     * Not final because restart replaces it with a fresh host.
     */
    private ServiceHost host = new ServiceHost();
    private ActivityController<Podcast27456> listController;
    private Podcast27456 list;
    private Podcast27456_Episode page;

    @Before
    public void setUp() {
        // Makes StorageUtils.isExternalStorageAvailable report true for the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listen();
    }

    @After
    public void tearDown() {
        // Released before the host closes, so a proxy thread waiting on the gate finishes its
        // write instead of waiting out its ten-second limit.
        gate.countDown();
        host.close();
        proxy.stop(0);
        feed.stop();
    }

    @Test
    public void downloadFirstPlayDownloadsTheEpisodeThenPlaysTheDownloadedCopy() {
        openList();
        playDownloadFirst(0);
        AudioService player = host.service(AudioService.class);
        // Waits up to 10000 for playback, which in download-first mode follows the completed
        // download.
        host.runUntil(player::isPlaying, 10000);

        assertTrue(player.isPlayingFromCache());
        // Only the first three statuses are compared, so any later status changes for EP2 do not
        // fail the test.
        assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), statuses(EP2).subList(0, 3));
        File file = new File(cache().getCachedPath(EP2));
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // The last PROGRESS broadcast reports the full file length as both bytes done and total
        // bytes.
        assertEquals(file.length(), progress.getLongExtra(PKG + "extra.PROGRESS_BYTES", 0));
        assertEquals(file.length(), progress.getLongExtra(PKG + "extra.TOTAL_BYTES", 0));
        // progressNotes records the notification as it stood when each PROGRESS arrived. The last
        // entry carries the title, file name and maximum, while after completion no notification
        // with that id remains.
        Notification note = progressNotes.get(progressNotes.size() - 1);
        assertEquals("Downloading", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("episode2.wav", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(file.length(), note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(downloadNotification());

        // Another episode downloaded while this one is paused at 0:07 starts at 0:00.
        host.advance(7000);
        page.findViewById(R.id.pause).performClick();
        host.settle();
        playDownloadFirst(1);
        host.runUntil(() -> player.isPlaying() && EP1.equals(player.getCurrentItem().uri), 10000);
        // Delta 1000 allows the new episode to be up to one second past the start.
        assertEquals(0, player.getCurrentPosition(), 1000);
        assertEquals(0, cache().getProgress(EP1), 1000);
    }

    @Test
    public void listAndEpisodePageShowTheDownloadStateAndProgress() {
        episodeMode = "slow";
        openList();
        playDownloadFirst(0);
        // Idles only the main looper, so the screens update without the host running anything
        // else.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Waiting to download", rowState(0));
        assertEquals("Waiting to download", pageStatus());

        // The proxy has sent half the body and is waiting on the gate, so the bar must show
        // progress below its maximum.
        host.runUntil(() -> last("FileDownloader.broadcast.PROGRESS") != null && statuses(EP2).contains(DOWNLOADING), 5000);
        ProgressBar bar = page.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.getProgress() < bar.getMax());
        assertTrue(pageStatus().startsWith("Downloading"));
        assertEquals("Downloading", rowState(0));

        // Lets the proxy send the second half of the episode.
        gate.countDown();
        // The main looper alone, so that the auto-play intent is not delivered yet.
        for (long end = System.currentTimeMillis() + 5000; !statuses(EP2).contains(DOWNLOADED); ) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Downloaded", rowState(0));
        assertEquals("Downloaded", pageStatus());
    }

    @Test
    public void cancellingARunningDownloadStopsItAndDropsThePartialFile() {
        episodeMode = "slow";
        openList();
        playDownloadFirst(0);
        host.runUntil(() -> last("FileDownloader.broadcast.PROGRESS") != null, 5000);
        File file = new File(cache().getCachedPath(EP2));
        assertTrue(file.exists());

        // The long press on play opens a menu, and the entry titled "Cancel download" is chosen.
        Screens.longPress(page.findViewById(R.id.play), "Cancel download");
        host.settle();
        // The gate is released only after cancelling, so the proxy thread can finish while the
        // download is already stopped.
        gate.countDown();
        host.runUntil(() -> statuses(EP2).contains(CANCELLED), 5000);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache().hasCachedCopy(EP2));
        assertFalse(host.service(AudioService.class).isPlaying());
        assertEquals("Download cancelled", pageStatus());
        assertEquals(View.GONE, page.findViewById(R.id.download_progress).getVisibility());
        assertNull(downloadNotification());
    }

    @Test
    public void deletingADownloadedEpisodeRemovesItsFile() {
        openList();
        playDownloadFirst(0);
        host.runUntil(() -> cache().hasCachedCopy(EP2), 5000);
        host.settle();
        File file = new File(cache().getCachedPath(EP2));
        assertTrue(file.exists());

        // Deleting is done from the list row's long-press menu, not from the episode page.
        Screens.longPress(row(0), "Delete download");
        host.runUntil(() -> last("AudioCache.broadcast.DELETED") != null, 5000);
        assertFalse(file.exists());
        assertFalse(cache().hasCachedCopy(EP2));
        assertEquals(READY, cache().getStatus(EP2));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // The count covers every toast shown during this test, not only the one from the delete.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Deleted", pageStatus());
    }

    @Test
    public void theCacheSurvivesARestartAndTheOldScreenFileIsMergedOnce() throws Exception {
        // Writes a cache file under the old per-screen name so that opening the list has something
        // to merge.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgressAndStatus(EP1, 1234, PAUSED);
        old.save(app, "Podcast27456_cache.dat");
        openList();
        // The old file is deleted after the merge, which keeps it from being merged a second time.
        assertFalse(app.getFileStreamPath("Podcast27456_cache.dat").exists());
        assertEquals(1234, cache().getProgress(EP1));

        // Pausing and stopping the list activity must produce exactly one SAVED broadcast and
        // write audio_cache.dat.
        listController.pause().stop();
        host.settle();
        assertEquals(1, count("AudioCache.broadcast.SAVED"));
        assertEquals(1234, AudioCacheMap.load(app, "audio_cache.dat", 10).getProgress(EP1));

        openList();
        playDownloadFirst(0);
        host.runUntil(() -> count("AudioCache.broadcast.SAVED") == 2, 5000);
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat", 10).hasCachedCopy(EP2));

        // After the restart only data on disk remains, and seen is empty again, so exactly one
        // LOADED broadcast is expected.
        restart();
        openList();
        assertEquals(1, count("AudioCache.broadcast.LOADED"));
        assertTrue(cache().hasCachedCopy(EP2));
        assertTrue(new File(cache().getCachedPath(EP2)).exists());
        assertEquals(1234, cache().getProgress(EP1));
        assertEquals("Paused", rowState(1));
    }

    @Test
    public void anEpisodeThatIsRefusedOrFailsReportsTheError() {
        openList();
        // Only /episodes/ requests are altered, so the feed that openList loaded is unaffected.
        episodeMode = "html";
        playDownloadFirst(0);
        host.runUntil(() -> statuses(EP2).contains(ERROR), 5000);
        host.settle();
        assertEquals("The server sent text/html instead of audio", ShadowToast.getTextOfLatestToast());
        assertEquals("Download failed", pageStatus());
        assertFalse(new File(cache().getCachedPath(EP2)).exists());

        episodeMode = "missing";
        playDownloadFirst(1);
        host.runUntil(() -> statuses(EP1).contains(ERROR), 5000);
        host.settle();
        assertEquals("The server answered 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(host.service(AudioService.class).isPlaying());
        assertNull(downloadNotification());

        // Offline, the download does not start and leaves no notification behind.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        playDownloadFirst(0);
        host.settle();
        assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());
        assertNull(downloadNotification());
    }

    @Test
    public void theMapEvictsAtItsCapMergesTheNewerEntryAndReportsStatusChanges() throws Exception {
        List<String> events = new ArrayList<>();
        // With a cap of 2 and four keys, the expected log reports each status change. It shows "a"
        // evicted with its file deleted (true) just before d's status, and "b" is absent
        // afterwards as well.
        AudioCacheMap map = new AudioCacheMap(2, (source, path, deleted) -> events.add("evicted " + source + " " + deleted));
        map.statusListener = (source, status) -> events.add(source + " " + status);
        File file = new File(map.createPath(EP1));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setCached("a", true);
        map.setStatus("b", QUEUED);
        map.getStatus("a");
        map.setStatus("c", DOWNLOADING);
        map.setStatus("d", DOWNLOADED);
        assertEquals(Arrays.asList("b QUEUED", "c DOWNLOADING", "evicted a true", "d DOWNLOADED"), events);
        assertFalse(file.exists());
        assertFalse(map.contains("b"));

        // The sleeps give the writes distinct times so merge can keep the newer value per key. The
        // newer value for x is other's 2, and for y it is mine's 4.
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        mine.setProgress("x", 1);
        Thread.sleep(5);
        other.setProgress("x", 2);
        other.setProgress("y", 3);
        Thread.sleep(5);
        mine.setProgress("y", 4);
        mine.merge(other);
        assertEquals(2, mine.getProgress("x"));
        assertEquals(4, mine.getProgress("y"));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void openList() {
        // setup brings the activity to the resumed, visible state before the host settles.
        listController = Robolectric.buildActivity(Podcast27456.class).setup();
        list = listController.get();
        host.settle();
    }

    /** Opens the episode page with the default play mode on download-first and presses play. */
    private void playDownloadFirst(int index) {
        // commit writes synchronously, so the page reads the download-first mode when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_FIRST").commit();
        page = Robolectric.buildActivity(Podcast27456_Episode.class,
                new Intent(app, Podcast27456_Episode.class).putExtra("TRACK_INDEX", index)).setup().get();
        host.settle();
        // The click is not followed by settling, so each caller decides how far to run the host.
        page.findViewById(R.id.play).performClick();
    }

    /** Ends the process: services die, pending work is dropped, statics are gone. */
    private void restart() {
        // The old host is closed first, then every pending started-service intent is drained from
        // the shadow application so that none reaches the new host.
        host.close();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // Clearing seen makes counts after the restart start from zero, which the LOADED assertion
        // relies on.
        seen.clear();
        host = new ServiceHost();
        // Registers the recording receiver again for the new run.
        listen();
    }

    private View row(int index) {
        return Screens.row(list.findViewById(R.id.recycler), index);
    }

    private String rowState(int index) {
        return ((TextView) row(index).findViewById(R.id.row_state)).getText().toString();
    }

    private String pageStatus() {
        return ((TextView) page.findViewById(R.id.status_text)).getText().toString();
    }

    private Notification downloadNotification() {
        // Returns null when no notification with the download id is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five AudioCache actions and the PROGRESS action are recorded in seen.
        for (String action : new String[]{"STATUS_CHANGE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        filter.addAction(PKG + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after AudioCacheService's receivers, so a PROGRESS finds its notification.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    progressNotes.add(downloadNotification());
                }
            }
        }, filter);
    }

    private List<CacheItem.CacheState> statuses(String uri) {
        List<CacheItem.CacheState> states = new ArrayList<>();
        for (Intent intent : seen) {
            // Statuses are returned in arrival order, filtered by the extra.FILE value.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(PKG + "extra.FILE"))) {
                states.add(CacheItem.CacheState.valueOf(intent.getStringExtra(PKG + "extra.STATUS")));
            }
        }
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : seen) {
            // Every match overwrites the previous one, so the result is the latest matching
            // intent, or null if there is none.
            found = intent.getAction().equals(PKG + action) ? intent : found;
        }
        return found;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : seen) {
            n += intent.getAction().equals(PKG + action) ? 1 : 0;
        }
        return n;
    }

    private HttpServer startProxy() {
        try {
            // Port 0 lets the system pick a free loopback port.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::answer);
            // Each exchange runs on its own daemon thread, so a handler blocked on the gate
            // neither holds up other requests nor keeps the JVM alive.
            server.setExecutor(command -> {
                Thread thread = new Thread(command);
                thread.setDaemon(true);
                thread.start();
            });
            server.start();
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            return server;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Modes apply only to paths under /episodes/; every other request is passed on unchanged.
        String mode = path.startsWith("/episodes/") ? episodeMode : null;
        // NO_PROXY keeps the proxy's own request to the feed from being routed through the proxy
        // settings.
        HttpURLConnection source = (HttpURLConnection) new URL("http", "127.0.0.1", feed.port(),
                "missing".equals(mode) ? "/missing" : path).openConnection(Proxy.NO_PROXY);
        // A status other than 200 is relayed without a body, so "missing" becomes the feed's 404
        // for /missing.
        if (source.getResponseCode() != 200) {
            exchange.sendResponseHeaders(source.getResponseCode(), -1);
            exchange.close();
            return;
        }
        byte[] body = source.getInputStream().readAllBytes();
        // The "html" mode replaces only the Content-Type header; the body is still the episode's
        // bytes.
        exchange.getResponseHeaders().set("Content-Type", "html".equals(mode) ? "text/html" : source.getContentType());
        // The full length is announced even in "slow" mode, so the client sees progress below the
        // total until the second half arrives.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // For a 1000-byte episode in "slow" mode, 500 bytes are sent first and the remaining
            // 500 after the gate opens.
            int half = "slow".equals(mode) ? body.length / 2 : body.length;
            out.write(body, 0, half);
            out.flush();
            if (half < body.length) {
                try {
                    // Waits at most 10 seconds, then sends the rest whether or not the gate was
                    // released.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(body, half, body.length - half);
            }
        }
    }
}
