/*
 * Tests the rules under the playlist jobs without screens: expanding a feed entry into episodes
 * through FeedServer, parsing feed dates, the PlaylistStore JSON round trip and its failed and
 * cancelled states, and next and previous under the repeat and shuffle modes. Each test builds
 * plain Playlist, AudioItem and store objects and checks them directly. The store tests go through
 * the app's private files, and the round trip compares public fields by reflection, so a newly
 * added public field is checked without editing the test.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.app.Application;
import android.content.Context;

import com.ralsator.souratalkahfsheikhalijaber.stubs.FeedServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the playlist jobs rest on: feed parsing and dates, the JSON store, next and previous. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Base URL of the test feed; the paths used below, the feed XML, its episodes and its artwork,
     * are answered by FeedServer, as the asserts show.
     */
    private static final String FEED = "http://feeds.example.com/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so each test starts its own server, which
     * tearDown stops.
     */
    private final FeedServer feed = FeedServer.start();

    @After
    public void tearDown() {
        feed.stop();
    }

    @Test
    public void feedEntriesBecomeEpisodesAndFailedFeedsNoList() {
        assertTrue(Playlist.isExpandable(app, R.array.Podcast27456_track_types, R.array.Podcast27456_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio222551_track_types, R.array.Audio222551_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.title = "Shell";
        // One feed entry and one asset: the feed becomes two episodes and the asset stays a single
        // item, giving the three items checked below.
        Playlist list = expander.addTracks(new String[]{FEED + "podcast27456.xml", "intro.wav"},
                new String[]{"Feed", "Intro"}, new String[]{"", "Asset"}, new String[]{"podcast", "asset"}).build();
        // The feed's channel data replaces the expander's own title "Shell" and fills the
        // list-level fields.
        assertEquals("Test Podcast|Two short test episodes from the local feed server.|Placeholder episodes: "
                + "one-second tones.|Feed Server|" + FEED + "artwork.png|Religion & Spirituality|audio", String.join("|",
                list.title, list.description, list.summary, list.author, list.artwork, list.category, list.audioFolder));
        assertEquals(3, list.size());
        AudioItem episode = list.getItem(0);
        // Episodes keep the feed's order, newest first: Episode 2, dated 6 Jan, comes before
        // Episode 1; its duration is 1, matching the feed's one-second tones.
        assertEquals("Episode 2|The second test episode.|Mon, 06 Jan 2025 08:30:00 +0000|Reciter Two|Test Podcast|"
                + FEED + "episodes/episode2.wav|REMOTE|1", String.join("|", episode.title, episode.description,
                episode.date, episode.artist, episode.album, episode.uri, episode.type.name(), "" + episode.duration));
        assertEquals(1, list.getItem(1).duration);
        // The asset follows the episodes and keeps the title and type it was given.
        assertEquals("intro.wav Intro ASSET", list.getUri(2) + " " + list.getItem(2).title + " " + list.getItem(2).type);
        // A feed that is missing, or that is no XML, gives no list.
        for (String bad : new String[]{FEED + "missing.xml", FEED + "episodes/episode1.wav"}) {
            // The first URL is not served, and the second is served but is audio, not XML; both
            // make build return null.
            assertNull(new Playlist.PlaylistExpander("id", "name").addTracks(new String[]{bad}, new String[]{"t"},
                    new String[]{"d"}, new String[]{"podcast"}).build());
        }
    }

    @Test
    public void feedDatesParse() {
        long jan6 = 1736152200000L; // 2025-01-06 08:30 UTC
        // EST is UTC-5 (03:30 + 5 h = 08:30) and PST is UTC-8 (00:30 + 8 h = 08:30). In the last
        // date, 10:30:00.250 at +02:00 is 08:30:00.250 UTC, yet the expected value is the whole
        // second, so fractional seconds are dropped.
        for (String date : new String[]{"Mon, 06 Jan 2025 08:30:00 +0000", "06 Jan 25 08:30:00 GMT",
                "Mon, 6 Jan 2025 03:30 EST", "Mon, 06 Jan 2025 00:30:00 PST", "2025-01-06T08:30:00Z",
                "2025-01-06T10:30:00.250+02:00"}) {
            assertEquals(date, jan6, DateParser.parse(date).getTime());
        }
        // Unparseable and null input both give the epoch, time 0, rather than null or an
        // exception.
        assertEquals(0, DateParser.parse("yesterday").getTime());
        assertEquals(0, DateParser.parse(null).getTime());
    }

    @Test
    public void storeRoundTripsThePlaylist() throws Exception {
        Playlist list = new Playlist();
        // Gives every public String field a distinct value (its name plus "!"), so any field the
        // store fails to write or read back breaks assertSameFields.
        for (Field f : Playlist.class.getFields()) {
            if (f.getType() == String.class) {
                f.set(list, f.getName() + "!");
            }
        }
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // One item per TrackType; only the ASSET item has a null artist, to check that a null
        // value survives the round trip.
        for (AudioItem.TrackType type : AudioItem.TrackType.values()) {
            AudioItem item = new AudioItem("u" + type, "t", "d", type);
            item.album = "al";
            item.artist = type == AudioItem.TrackType.ASSET ? null : "ar";
            item.year = "1999";
            item.date = "Mon, 06 Jan 2025 08:30:00 +0000";
            item.duration = 61;
            list.items.add(item);
        }
        // Shuffling with index 3 current makes a shuffleOrder that the store must also save and
        // restore.
        list.setCurrentIndex(3);
        list.shuffle();
        new Playlist.PlaylistStore(list).save(app, "list.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "list.json");
        // The store stamps the save time, so a fresh save is within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - store.savedTimeMillis) < 60000);
        Playlist copy = store.toPlaylist(app);
        assertSameFields(list, copy);
        assertEquals(3, copy.getCurrentIndex());
        for (int i = 0; i < list.size(); i++) {
            assertSameFields(list.getItem(i), copy.getItem(i));
        }

        // A missing file throws FileNotFoundException instead of marking the store failed.
        try {
            store.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Truncated JSON: load does not throw but leaves the store in its failed state.
        app.openFileOutput("bad.json", Context.MODE_PRIVATE).write("{\"items\":".getBytes());
        store = new Playlist.PlaylistStore();
        store.load(app, "bad.json");
        assertTrue(store.isFailed());
        // A cancelled store neither reads nor writes.
        store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        // Reuses the failed store set to CANCELLED; load then reads nothing and toPlaylist gives
        // null.
        store.load(app, "list.json");
        assertNull(store.toPlaylist(app));
        Playlist.PlaylistStore saving = new Playlist.PlaylistStore(list);
        saving.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        try {
            // A cancelled save throws IOException, and no file is left behind.
            saving.save(app, "cancelled.json");
            fail();
        } catch (IOException expected) {
            assertFalse(app.getFileStreamPath("cancelled.json").exists());
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = new Playlist();
        for (int i = 0; i < 3; i++) {
            list.items.add(new AudioItem("u" + i, null, null, AudioItem.TrackType.ASSET));
        }
        // No current item: both go to the first.
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(-1);
        assertTrue(list.previous());
        assertEquals(0, list.getCurrentIndex());
        // OFF: the ends stop.
        assertFalse(list.previous());
        list.setCurrentIndex(2);
        // With repeat OFF at the last item, an automatic advance also stops and reports false.
        assertFalse(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        // ONE_TRACK: the player repeats the track, the user still moves.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // The automatic advance reports true but keeps index 1, so the player replays the track.
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.next(Playlist.AdvanceMode.MANUAL));
        // ALL_TRACKS: both ends wrap.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        // SHUFFLE: a permutation that starts with the current item, walked in its order.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        list.shuffle();
        // Shuffle puts the current index, 1, first in the order.
        assertEquals(1, (int) list.shuffleOrder.get(0));
        assertEquals(Arrays.asList(0, 1, 2), sorted(list.shuffleOrder));
        // A fixed order makes the steps predictable: from 2 next gives 0, then 1, and at the end
        // of the order ALL_TRACKS wraps back to its start, 2.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        list.setCurrentIndex(2);
        list.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, list.getCurrentIndex());
        list.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(2, list.getCurrentIndex());
        // From 2, the first in the order, previous wraps to the order's last entry, 1.
        list.previous();
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(2);
        // With OFF, the start of the shuffle order, not index 0, is the end that stops previous.
        assertFalse(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    private static ArrayList<Integer> sorted(java.util.List<Integer> order) {
        // Sorts a copy, so the playlist's own shuffle order is not reordered; sort(null) uses
        // natural order.
        ArrayList<Integer> copy = new ArrayList<>(order);
        copy.sort(null);
        return copy;
    }

    private static void assertSameFields(Object a, Object b) throws IllegalAccessException {
        for (Field f : a.getClass().getFields()) {
            // Static fields are constants, and items is skipped because items are compared one by
            // one by the caller.
            if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("items")) {
                assertEquals(f.getName(), f.get(a), f.get(b));
            }
        }
    }
}
