/*
 * Robolectric tests that drive the launcher's audio screen (Audio222551) through the same clicks,
 * menu items and long presses a user would make, and read back what the screen shows: row texts,
 * control visibility, tints, toasts and the intents it sends. Each test opens the screen with
 * open() or openFeedList(). After every action it calls host.settle() so the screen and service
 * have caught up before anything is asserted. The shared ServiceHost is the only way the tests
 * reach the running AudioService and move its clock. tearDown closes the host and stops any feed
 * server a test started.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsator.souratalkahfsheikhalijaber.stubs.FeedServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The audio screen as a user runs it from the launcher, with its real service, manager and adapter. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Prefix of the app's action and extra names, used to build the EXPAND action and the
     * SAVE_AFTER_EXPANDING extra.
     */
    private static final String P = "com.ralsator.souratalkahfsheikhalijaber.";

    /**
     * A new host per test instance; tearDown closes it, so no service state carries over between
     * tests.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Only the feed-list tests start a server, so this stays null elsewhere and tearDown checks it
     * before stopping.
     */
    private FeedServer feed;
    /**
     * Kept so a test can run the screen's lifecycle to the end and then open a fresh screen.
     */
    private ActivityController<Audio222551> controller;
    private Audio222551 screen;

    @After
    public void tearDown() {
        host.close();
        if (feed != null) {
            feed.stop();
        }
    }

    @Test
    public void startShowsTheTracksAndIdleControls() {
        open();
        assertEquals("Sourat Al Kahf", screen.getSupportActionBar().getTitle().toString());
        Resources res = screen.getResources();
        String[] titles = res.getStringArray(R.array.Audio222551_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio222551_track_descriptions);
        // Every track is expected to have a laid-out child, so the list must fit all rows or this
        // count comes up short.
        assertEquals(titles.length, list().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowText(i, R.id.row_title));
            assertEquals(descriptions[i], rowText(i, R.id.row_description));
            // No row is selected yet, so every state label is blank.
            assertEquals("", rowText(i, R.id.row_state));
        }
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        assertFalse(screen.findViewById(R.id.pause).isShown());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // Refresh exists only when the list is expandable (see FeedInAudioList), so the plain
        // audio list has no such item.
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void playPauseSeekSkipAndStop() {
        // The service holds another screen's list: Previous and Next only move this list's selection.
        AudioService service = host.service(AudioService.class);
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(service);
        other.id = "Podcast27456/playlist_0";
        service.setPlaylist(other.addTracks(service, R.array.Audio222551_track_files, R.array.Audio222551_track_titles,
                R.array.Audio222551_track_descriptions, R.array.Audio222551_track_types).build());
        open();
        // On the two-track list the selection goes 0 → 1, stays at 1 because Next does not go past
        // the end, then Previous brings it back to 0.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // The selected row shows "Stopped" even though the service is playing nothing from this
        // screen's list.
        assertEquals("Stopped", rowText(0, R.id.row_state));
        assertEquals("", rowText(1, R.id.row_state));

        click(R.id.play);
        assertEquals("Placeholder tone 1", text(R.id.track_title));
        // The tap on row 1 makes this screen's list the service's list, so later Previous and Next
        // play tracks instead of only moving the selection.
        list().getChildAt(1).performClick();
        host.settle();
        assertEquals("Placeholder tone 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("Playing", rowText(1, R.id.row_state));
        assertFalse(screen.findViewById(R.id.play).isShown());
        host.advance(3000);
        assertEquals("0:03", text(R.id.time_current));
        // The delta of 100 ms allows for timer steps that do not land exactly on the advanced
        // time.
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);

        click(R.id.pause);
        assertEquals("Paused", rowText(1, R.id.row_state));
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the elapsed-time label blinks: it is hidden after 500 ms and shown again
        // after a further 500 ms.
        host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // A tap halfway along the bar of a 1:00 track gives 60000 / 2 = 30000 ms, shown as 0:30.
        Screens.tapMiddle(screen.findViewById(R.id.seekbar));
        host.settle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.prev);
        assertEquals("Placeholder tone 1", text(R.id.track_title));
        assertEquals("Playing", rowText(0, R.id.row_state));
        click(R.id.next);
        assertEquals("Placeholder tone 2", text(R.id.track_title));

        screen.onOptionsItemSelected(menu().findItem(R.id.stop));
        host.settle();
        assertTrue(service.isStopped());
        assertEquals("Stopped", rowText(1, R.id.row_state));
        // A stop resets the shown time to 0:00 and brings back the Play button.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() {
        open();
        screen.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The second row, only half on screen, plays; the list is scrolled back to the top.
        list().getChildAt(1).performClick();
        host.settle();
        list().scrollToPosition(0);
        host.settle();
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // Right after scrolling to the top, row 0 is the last fully visible row; after the menu
        // item, row 1 is.
        assertEquals(0, rows.findLastCompletelyVisibleItemPosition());
        screen.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        host.settle();
        assertEquals(1, rows.findLastCompletelyVisibleItemPosition());
        // Finding the playing row shows no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Play's tint serves as the accent, and the shuffle icon's starting tint as the dim
        // colour, so the test compares filters without knowing the colours.
        PorterDuffColorFilter accent = (PorterDuffColorFilter) ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        PorterDuffColorFilter dim = (PorterDuffColorFilter) shuffle.getColorFilter();
        assertNotEquals(accent, dim);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(accent, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(dim, shuffle.getColorFilter());

        // Each tap moves repeat on one step: OFF → ONE_TRACK → ALL_TRACKS → OFF. All-tracks and
        // off share an icon and differ only in tint.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        PorterDuffColorFilter[] tints = {accent, accent, dim};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(tints[i], repeat.getColorFilter());
        }

        // The submenus change the modes; opening the overflow menu shows them checked.
        screen.onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_single));
        assertEquals(accent, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The menu choices reach the service's modes as well as the icons.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        assertModesChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);

        // The screen is closed and opened again: the modes come back on the icons and in the menu.
        controller.pause().stop().destroy();
        open();
        assertModesChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);
        assertEquals(accent, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    /**
     * Opening the overflow is what gets the menu's check marks set. The loop then requires exactly
     * the two given ids to be checked and the other three to be unchecked.
     */
    private void assertModesChecked(int shuffle, int repeat) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).showOverflowMenu();
        host.settle();
        for (int id : new int[]{R.id.shuffle_mode_off, R.id.shuffle_mode_on, R.id.repeat_mode_off,
                R.id.repeat_mode_all, R.id.repeat_mode_single}) {
            assertEquals(id == shuffle || id == repeat, menu().findItem(id).isChecked());
        }
        ((Toolbar) screen.findViewById(R.id.toolbar)).hideOverflowMenu();
    }

    @Test
    public void shareTellsWhatPlays() {
        open();
        screen.onOptionsItemSelected(menu().findItem(R.id.share));
        // With no track chosen, the screen's title is shared; once a track plays, its title is
        // shared.
        assertEquals("Listening to Sourat Al Kahf", shared());

        list().getChildAt(1).performClick();
        host.settle();
        screen.onOptionsItemSelected(menu().findItem(R.id.share));
        assertEquals("Listening to Placeholder tone 2", shared());

        // Long press on the first row, then "Share" in its context menu.
        Screens.longPress(list().getChildAt(0), "Share");
        assertEquals("Listening to Placeholder tone 1", shared());
    }

    @Test
    @Config(shadows = FeedInAudioList.class)
    public void refreshExpandsAndSavesWithProgress() {
        openFeedList();
        MenuItem refresh = menu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // Refresh starts the manager service with the EXPAND action and asks for the list to be
        // saved once it is expanded.
        Intent expand = shadowOf(screen.getApplication()).peekNextStartedService();
        assertEquals(P + "Audio222551.PlaylistManager.action.EXPAND", expand.getAction());
        assertTrue(expand.getBooleanExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        // While the expansion runs, the refresh item shows a progress bar as its action view. Its
        // removal is the sign, waited on for up to 10000 ms, that the work is done.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        host.runUntil(() -> MenuItemCompat.getActionView(refresh) == null, 10000);
        assertEquals(PlaylistManagerStatus.SAVED, Audio222551_PlaylistManager.readStatus(screen));
        // The feed gives two items after expanding.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    @Config(shadows = FeedInAudioList.class)
    public void harmlessMistakesAreCaught() {
        // Before the feed list has come, Previous and Next have no playlist to move in.
        feed = FeedServer.start();
        controller = Robolectric.buildActivity(Audio222551.class).setup();
        screen = controller.get();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the second check fail if Next shows no toast of its own.
        ShadowToast.reset();
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
        host.runUntil(() -> list().getChildCount() == 2, 10000);

        // A tap on a row while the list is redrawn has no position (-1): it is ignored.
        list().getChildAt(1).performClick();
        host.settle();
        // Until the list is laid out again, its rows have no adapter position, so the tap on row 0
        // is dropped and track 1 keeps playing.
        list().getAdapter().notifyDataSetChanged();
        list().getChildAt(0).performClick();
        host.settle();
        assertEquals(1, host.service(AudioService.class).getPlaylist().getCurrentIndex());
        assertEquals("Playing", rowText(1, R.id.row_state));
    }

    /** The app as built with the podcast feed as its audio list, which makes the list expandable. */
    @Implements(Resources.class)
    public static class FeedInAudioList extends ShadowResources {
        /**
         * The real Resources object behind this shadow, needed to call the real method.
         */
        @RealObject
        private Resources resources;

        /**
         * Each of the four audio array ids is swapped for the podcast array at the same position,
         * so files, titles, descriptions and types stay matched. Any other id passes through
         * unchanged.
         */
        @Implementation
        protected String[] getStringArray(int id) {
            int[] audio = {R.array.Audio222551_track_files, R.array.Audio222551_track_titles,
                    R.array.Audio222551_track_descriptions, R.array.Audio222551_track_types};
            int[] feed = {R.array.Podcast27456_track_files, R.array.Podcast27456_track_titles,
                    R.array.Podcast27456_track_descriptions, R.array.Podcast27456_track_types};
            for (int i = 0; i < audio.length; i++) {
                // The audio ids differ from one another, so at most one step of the loop changes
                // id.
                id = id == audio[i] ? feed[i] : id;
            }
            // The @Direct call goes to the real Resources method and skips this shadow, so the
            // lookup does not loop back here.
            return reflector(ResourcesReflector.class, resources).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            String[] getStringArray(int id);
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The settle then lets the
     * service connection and first list load finish.
     */
    private void open() {
        controller = Robolectric.buildActivity(Audio222551.class).setup();
        screen = controller.get();
        host.settle();
    }

    private void openFeedList() {
        feed = FeedServer.start();
        open();
        // Two rows and no progress view on Refresh mean the first load from the feed has finished,
        // so tests start from a loaded list.
        host.runUntil(() -> list().getChildCount() == 2 && MenuItemCompat.getActionView(menu().findItem(R.id.refresh)) == null, 10000);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private Menu menu() {
        return shadowOf(screen).getOptionsMenu();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * row counts laid-out children, not adapter positions, so it matches the adapter only while
     * the list is scrolled to the top.
     */
    private String rowText(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Settling after each click keeps the asserts from reading stale text.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Consumes the next started activity and fails unless it is a send intent, so each share must
     * be read in the order it was made.
     */
    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
