/*
 * Runs the Podcast27456 list screen and the Podcast27456_Episode page as a user does: menu clicks,
 * row taps, long-press context menus and page buttons. The feed comes from FeedServer, and
 * ServiceHost provides the AudioService and AudioCacheService instances the screens act on. It
 * also moves the clock, so playback positions and the blinking of the paused time change on
 * demand. setUp forces the default time zone to UTC so episode dates render the same everywhere,
 * and tearDown restores the zone saved at construction. The helpers read screens as pipe-joined
 * strings, e.g. a row as "title|date|state|position", so one assertion checks a whole row or page.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsator.souratalkahfsheikhalijaber.stubs.FeedServer;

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

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The podcast list and the episode page, run as a user runs them, with the feed from FeedServer. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * The episode URLs also identify episodes to AudioCacheService.
     */
    private static final String EP1 = "http://feeds.example.com/episodes/episode1.wav";
    private static final String EP2 = "http://feeds.example.com/episodes/episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FeedServer feed = FeedServer.start();
    private final ServiceHost host = new ServiceHost();
    /**
     * Captured before setUp changes the default, so tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<Podcast27456> listController;
    private Podcast27456 list;
    private AudioService player;

    @Before
    public void setUp() {
        // In UTC, Episode 2's 08:30 on 6 Jan renders as "Jan 6, 2025" and can't shift to another
        // day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        player = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
        feed.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void theListLoadsThenExpandsTheFeedWithProgressAndRefreshes() {
        // setup() runs create, start and resume, which starts the screen's load of its playlist.
        listController = Robolectric.buildActivity(Podcast27456.class).setup();
        list = listController.get();
        // Registered after the screen's receiver: each entry shows the screen after it has handled it.
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // PLAYLIST_LOADED is listened for as well, so an unexpected load would show up in the list
        // below.
        for (String b : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction("com.ralsator.souratalkahfsheikhalijaber.Podcast27456.PlaylistManager.broadcast.PLAYLIST_" + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RecyclerView.Adapter<?> adapter = recycler().getAdapter();
                String action = intent.getAction();
                // Records the kind, "busy" while the refresh spinner shows, and the row count,
                // e.g. "PLAYLIST_NOT_LOADED busy 0" for the first start with no saved file.
                seen.add(action.substring(action.lastIndexOf('.') + 1) + (refreshing() ? " busy " : " ")
                        + (adapter != null ? adapter.getItemCount() : 0));
            }
        }, filter);
        host.runUntil(() -> seen.size() == 3, 10000);
        // Without a saved file the screen expands the feed with the spinner on; by
        // PLAYLIST_EXPANDED the spinner is off and both episodes are listed.
        assertEquals("[PLAYLIST_NOT_LOADED busy 0, PLAYLIST_EXPANDED 2, PLAYLIST_SAVED 2]", seen.toString());
        assertEquals("Episode 2|Jan 6, 2025|Not downloaded|", row(0));
        assertEquals("Episode 1|Jan 1, 2025|Not downloaded|", row(1));

        seen.clear();
        // Refresh shows the spinner at once and skips the load: only EXPANDED and SAVED follow.
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        assertTrue(refreshing());
        host.runUntil(() -> seen.size() == 2, 10000);
        assertEquals("[PLAYLIST_EXPANDED 2, PLAYLIST_SAVED 2]", seen.toString());
    }

    @Test
    public void theContextMenuOffersWhatTheEpisodeStateAllowsAndActsOnPlayerAndCache() {
        openList();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A row that is neither downloaded nor playing offers only Stream.
        choose(rowView(1), "Stream", "[Stream]");
        host.runUntil(player::isPlaying, 5000);
        // Moves the clock 2.5 s, so the saved position later shows as 0:02.
        host.advance(2500);
        assertEquals(1, player.currentTrackIndex);
        assertEquals("Streaming", text(rowView(1), R.id.row_state));

        choose(rowView(1), "Pause", "[Pause, Stop, Rewind]");
        assertTrue(player.isPaused());
        // The row keeps the position where playback paused.
        assertEquals("Episode 1|Jan 1, 2025|Paused|0:02", row(1));
        choose(rowView(1), "Stop", "[Stream, Stop, Rewind]");
        assertTrue(player.isStopped());
        assertEquals("Episode 1|Jan 1, 2025|Stopped|0:02", row(1));

        // Streamed again it resumes at the saved position; Rewind then starts it over.
        choose(rowView(1), "Stream", "[Stream, Rewind]");
        host.runUntil(player::isPlaying, 5000);
        assertTrue(player.getCurrentPosition() >= 2000);
        choose(rowView(1), "Rewind", "[Pause, Stop, Rewind]");
        assertTrue(player.getCurrentPosition() < 1000);
        // Rewind also resets the progress the cache service keeps for the episode.
        assertEquals(0, cache.getProgress(EP1));

        // A downloaded episode is played from its file and can be deleted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache.downloadAudio(EP2, false);
        host.runUntil(() -> cache.hasCachedCopy(EP2), 10000);
        // A downloaded, idle row offers Play and Delete download instead of Stream.
        choose(rowView(0), "Play", "[Play, Delete download]");
        host.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 0, 5000);
        assertTrue(player.isPlayingFromCache());
        host.advance(1000);
        // With null as the title, longPress only lists the menu: while playing from the cache,
        // Delete download is still offered.
        assertEquals("[Pause, Stop, Rewind, Delete download]", Screens.longPress(rowView(0), null).toString());
    }

    @Test
    public void anEpisodeOpensItsPageAndGoToCurrentTrackOpensThePlayingOne() {
        openList();
        // The intent must carry TRACK_INDEX 0 and FLAG_ACTIVITY_CLEAR_TOP, as assertEpisodePage
        // checks.
        rowView(0).performClick();
        assertEpisodePage(shadowOf(list).getNextStartedActivity(), 0);
        assertEquals("Episode 2", Podcast27456_PlaylistManager.getLoadedPlaylist().getItem(0).title);

        // The entry stays hidden while nothing plays and appears once a track is streaming.
        assertFalse(options(list).contains("Go to current track"));
        choose(rowView(1), "Stream", "[Stream]");
        host.runUntil(player::isPlaying, 5000);
        assertTrue(options(list).contains("Go to current track"));
        assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
        assertEpisodePage(shadowOf(list).getNextStartedActivity(), 1);

        assertTrue(shadowOf(list).clickMenuItem(R.id.stop));
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void theEpisodePageShowsPlaysPausesSeeksAndGoesUp() {
        openList();
        rowView(1).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        // Takes the list out of the foreground before the page starts, as when the page covers it.
        listController.pause().stop();
        Podcast27456_Episode page = Robolectric.buildActivity(Podcast27456_Episode.class, open).setup().get();
        host.settle();
        // Before playback the total time, 0:01, comes from the feed; once the player runs it shows
        // 1:00, the player's track length.
        assertEquals("Episode 1|2 of 2|Jan 1, 2025|The first test episode.|0:00|0:01", texts(page, R.id.title_text,
                R.id.track_text, R.id.date_text, R.id.description_text, R.id.time_current, R.id.time_total));
        assertEquals(Arrays.asList("Rewind", "Stop", "Settings"), options(page));

        page.findViewById(R.id.play).performClick();
        host.runUntil(player::isPlaying, 5000);
        host.advance(2500);
        // The play button is removed from the layout while playing.
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals("0:02|1:00|Streaming", texts(page, R.id.time_current, R.id.time_total, R.id.status_text));
        SeekBar bar = page.findViewById(R.id.seekbar);
        assertEquals(ServiceHost.TRACK_MILLIS, bar.getMax());
        // A tap in the middle of the bar seeks there.
        Screens.tapMiddle(bar);
        host.settle();
        // 30000 ms is half of the bar's maximum, ServiceHost.TRACK_MILLIS, which the 1:00 total
        // shows is 60000 ms.
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", texts(page, R.id.time_current));

        page.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(player.isPaused());
        assertEquals("Paused", texts(page, R.id.status_text));
        View time = page.findViewById(R.id.time_current);
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The page's own context menu, on its play button.
        choose(page.findViewById(R.id.play), "Stop", "[Stop, Rewind]");
        assertTrue(player.isStopped());

        // The up button finishes the page.
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());
    }

    @Test
    public void theScreensCatchAMissingTrackAnUnreachableFeedAndMissingStorage() throws Exception {
        openList();
        // With nothing playing, the menu entry shows a toast and starts no page.
        assertTrue(shadowOf(list).clickMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // A page opened on an episode index that is no longer in the list shows and plays nothing.
        Podcast27456_Episode page = Robolectric.buildActivity(Podcast27456_Episode.class,
                new Intent(app, Podcast27456_Episode.class).putExtra("TRACK_INDEX", 5)).setup().get();
        host.settle();
        assertEquals("||", texts(page, R.id.title_text, R.id.track_text, R.id.date_text));
        assertEquals(View.GONE, page.findViewById(R.id.artist_heading).getVisibility());
        page.findViewById(R.id.play).performClick();
        // Play on the empty page starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(page).clickMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Refresh while the feed can't be reached: the progress ends, the list stays.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        assertTrue(refreshing());
        host.runUntil(() -> !refreshing(), 10000);
        // A failed refresh keeps the rows already shown.
        assertEquals("Episode 2|Jan 6, 2025|Not downloaded|", row(0));

        // An episode without a description; download first without storage only tells so.
        Playlist handed = new Playlist();
        handed.id = "Podcast27456/handed";
        handed.items.add(new AudioItem(EP1, "Untold", null, AudioItem.TrackType.REMOTE));
        Podcast27456_PlaylistManager.setLoadedPlaylist(handed);
        // DOWNLOAD_FIRST makes Play download before playing; storage is not set to mounted in this
        // test, so the page only shows a toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_FIRST").commit();
        page = Robolectric.buildActivity(Podcast27456_Episode.class,
                new Intent(app, Podcast27456_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        host.settle();
        assertEquals("Untold|1 of 1|No description", texts(page, R.id.title_text, R.id.track_text, R.id.description_text));
        page.findViewById(R.id.play).performClick();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        // The refused download leaves no cache entry for the episode.
        assertEquals(CacheItem.CacheState.NONE, host.service(AudioCacheService.class).getStatus(EP1));
    }

    private void openList() {
        listController = Robolectric.buildActivity(Podcast27456.class).setup();
        list = listController.get();
        // Waits until the adapter exists and lists both feed episodes.
        host.runUntil(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 2, 10000);
        host.settle();
    }

    private RecyclerView recycler() {
        return list.findViewById(R.id.recycler);
    }

    private View rowView(int index) {
        return Screens.row(recycler(), index);
    }

    /** Title, date, state and saved position of a row. */
    private String row(int index) {
        View row = rowView(index);
        return text(row, R.id.row_title) + "|" + text(row, R.id.row_date) + "|" + text(row, R.id.row_state)
                + "|" + text(row, R.id.row_progress);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String texts(Activity screen, int... ids) {
        // Searches from the decor view, so ids inside the toolbar and inside the content are both
        // found.
        StringBuilder joined = new StringBuilder(text(screen.getWindow().getDecorView(), ids[0]));
        for (int i = 1; i < ids.length; i++) {
            joined.append('|').append(text(screen.getWindow().getDecorView(), ids[i]));
        }
        return joined.toString();
    }

    private boolean refreshing() {
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item carries an action view (the spinner) only while refreshing.
        return refresh != null && refresh.getActionView() != null;
    }

    /** The visible options, as the user sees them on opening the overflow menu. */
    private static List<String> options(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Opening the overflow must succeed; idling the main looper lets the menu be prepared
        // before the visible items are read.
        assertTrue(toolbar.showOverflowMenu());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        toolbar.hideOverflowMenu();
        return titles;
    }

    /** Opens the view's context menu, checks what it offers and picks one entry. */
    private void choose(View view, String title, String offered) {
        // longPress returns the offered titles, e.g. "[Stream]", and picks the given one; settle
        // lets its effects finish.
        assertEquals(offered, Screens.longPress(view, title).toString());
        host.settle();
    }

    private static void assertEpisodePage(Intent intent, int index) {
        assertNotNull(intent);
        assertEquals(Podcast27456_Episode.class.getName(), intent.getComponent().getClassName());
        // Masks out the other flags and checks only that the FLAG_ACTIVITY_CLEAR_TOP bit is set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
    }
}
