package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index that next() and previous() move by the
 * shuffle and repeat modes, plus the metadata of a podcast feed. PlaylistExpander builds one,
 * PlaylistStore saves and loads it as JSON.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where the tracks come from: AUTOMATIC takes each track's kind from its track type. */
    public enum SourceType { AUTOMATIC }

    /** The order of the items: MANUAL keeps the order of the resource arrays and feeds. */
    public enum SortMode { MANUAL }

    /** MANUAL: the user asks for the next track. AUTOMATIC: the player moves on after a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String summary;
    public String description;
    public String author;
    public String artwork;
    public String category;
    /** The assets folder of ASSET items. */
    public String audioFolder;
    /** The screen that owns the list; "" when unknown. */
    public String ownerClassName = "";
    /** The screen that shows one item of the list. */
    public String detailActivityClassName;
    public SourceType sourceType = SourceType.AUTOMATIC;
    public SortMode sortMode = SortMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state the last time a screen synchronised with it. */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices, the play order in SHUFFLE mode. */
    public List<Integer> shuffleOrder;
    private int currentIndex = -1;

    /**
     * True when an entry of the resource arrays is a podcast feed, which the playlist manager has
     * to expand in the background.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before comparing playlists. Nothing needs preparing: lists built on the managers'
     * worker threads reach the main thread through a Handler (a broadcast or a post), which makes
     * their contents visible there.
     */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no item is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves no item current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of this very item, -1 if absent.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical list: the same id, whatever its items and their order are now (a list
     * expanded again may have gained episodes).
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very list.
     */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * Moves to the next item of the play order. AUTOMATIC with ONE_TRACK stays on the current
     * item. At the end it wraps to the start only with ALL_TRACKS; otherwise nothing moves and
     * the result is false. With no current item it goes to the first of the order.
     */
    public boolean next(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position == order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || position == 0) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous item of the play order, from the first to the last only with
     * ALL_TRACKS. With no current item it goes to the first of the order.
     */
    public boolean previous() {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position == -2) {
            position = 0;
        } else if (position == -1 && repeatMode == RepeatMode.ALL_TRACKS) {
            position = order.size() - 1;
        }
        if (position < 0 || position >= order.size()) {
            return false;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * A new random play order, starting with the current item.
     */
    public void shuffle() {
        List<Integer> order = sequence();
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> sequence() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * The shuffle order in SHUFFLE mode (made again when the items changed), else item order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return sequence();
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Builds a Playlist from the track arrays. build() expands each podcast entry: it fetches the
     * feed and adds one REMOTE item per episode, and the channel's title, description, summary,
     * author, artwork and category replace the values set here. Any other entry becomes one item.
     */
    public static class PlaylistExpander {
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String name;
        public String title;
        public String summary;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String ownerClassName = "";
        public String detailActivityClassName;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public SortMode sortMode = SortMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String audioFolder;
        private final List<AudioItem> entries = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * For a screen's own list: the screen becomes its owner.
         */
        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one entry per index of the four parallel arrays; asset files are in "audio".
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromName(types[i])));
            }
            audioFolder = "audio";
            return this;
        }

        /**
         * Null when cancelled or when a feed cannot be read or parsed.
         */
        public Playlist build() {
            started = true;
            Playlist playlist = new Playlist();
            boolean read = true;
            for (int i = 0; read && !cancelled && i < entries.size(); i++) {
                AudioItem entry = entries.get(i);
                if (entry.type == AudioItem.TrackType.PODCAST) {
                    read = addFeed(entry.uri, playlist.items);
                } else {
                    playlist.items.add(entry);
                }
            }
            finished = true;
            if (!read || cancelled) {
                return null;
            }
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.summary = summary;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.audioFolder = audioFolder;
            playlist.ownerClassName = ownerClassName;
            playlist.detailActivityClassName = detailActivityClassName;
            playlist.sourceType = sourceType;
            playlist.sortMode = sortMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Thread-safe: stops build(), also while it waits for the network.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Not built yet.
         */
        public boolean isPreparing() {
            return !started;
        }

        public boolean isExpanding() {
            return started && !finished;
        }

        private boolean addFeed(String url, List<AudioItem> items) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                connection = conn;
                if (cancelled) {
                    return false;
                }
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                InputStream in = conn.getInputStream();
                try {
                    parseFeed(in, items);
                } finally {
                    in.close();
                }
                return !cancelled;
            } catch (IOException | XmlPullParserException e) {
                return false;
            } finally {
                connection = null;
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * RSS 2.0: rss (depth 1), channel (2), channel fields and items (3), item fields (4).
         * Items without an enclosure are skipped.
         */
        private void parseFeed(InputStream in, List<AudioItem> items)
                throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String parent = null;
            AudioItem episode = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                int depth = parser.getDepth();
                if (event == XmlPullParser.END_TAG && depth == 3 && episode != null) {
                    if (episode.uri != null) {
                        items.add(episode);
                    }
                    episode = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // The same key whether or not the parser resolves namespaces.
                String tag = (ITUNES.equals(parser.getNamespace()) ? "itunes:" : "") + parser.getName();
                if (depth == 3) {
                    parent = tag;
                    readChannelField(parser, tag);
                    if (tag.equals("item")) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        episode.album = title;
                    }
                } else if (depth == 4 && "item".equals(parent)) {
                    readItemField(parser, tag, episode);
                } else if (depth == 4 && "image".equals(parent) && tag.equals("url")) {
                    artwork = text(parser);
                }
            }
        }

        private void readChannelField(XmlPullParser parser, String tag)
                throws XmlPullParserException, IOException {
            switch (tag) {
                case "title":
                    title = text(parser);
                    break;
                case "description":
                    description = text(parser);
                    break;
                case "itunes:summary":
                    summary = text(parser);
                    break;
                case "itunes:author":
                    author = text(parser);
                    break;
                case "itunes:image":
                    artwork = parser.getAttributeValue(null, "href");
                    break;
                case "itunes:category":
                    category = parser.getAttributeValue(null, "text");
                    break;
                default:
                    break;
            }
        }

        private static void readItemField(XmlPullParser parser, String tag, AudioItem episode)
                throws XmlPullParserException, IOException {
            switch (tag) {
                case "title":
                    episode.title = text(parser);
                    break;
                case "description":
                    episode.description = text(parser);
                    break;
                case "pubDate":
                    episode.date = text(parser);
                    break;
                case "itunes:author":
                    episode.artist = text(parser);
                    break;
                case "itunes:duration":
                    episode.duration = seconds(text(parser));
                    break;
                case "enclosure":
                    episode.uri = parser.getAttributeValue(null, "url");
                    break;
                default:
                    break;
            }
        }

        private static String text(XmlPullParser parser) throws XmlPullParserException, IOException {
            return parser.nextText().trim();
        }

        /**
         * itunes:duration is "H:MM:SS", "MM:SS" or seconds; 0 when unreadable.
         */
        private static int seconds(String duration) {
            int seconds = 0;
            try {
                for (String part : duration.split(":")) {
                    seconds = seconds * 60 + (int) Double.parseDouble(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist as JSON, with the time of saving, to an app-private file, and loads it
     * back. Setting state to CANCELLED from another thread stops a load or save.
     */
    public static class PlaylistStore {
        public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is no saved
         * playlist leaves the store failed.
         */
        public void load(Context context, String filename) throws IOException {
            setState(StoreState.LOADING);
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; state != StoreState.CANCELLED && (n = in.read(buffer)) != -1; ) {
                    data.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == StoreState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json);
                setState(StoreState.DONE);
            } catch (JSONException e) {
                setState(StoreState.FAILED);
            }
        }

        /**
         * The playlist last loaded.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * A save cancelled before it writes throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            setState(StoreState.SAVING);
            savedTimeMillis = System.currentTimeMillis();
            byte[] data;
            try {
                data = toJson(playlist).put("savedTimeMillis", savedTimeMillis).toString()
                        .getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (state == StoreState.CANCELLED) {
                throw new InterruptedIOException("cancelled");
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            setState(StoreState.DONE);
        }

        /**
         * A cancelled store stays cancelled.
         */
        private void setState(StoreState next) {
            if (state != StoreState.CANCELLED) {
                state = next;
            }
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year)
                        .put("date", item.date).put("description", item.description)
                        .put("duration", item.duration).put("type", item.type.name()));
            }
            JSONObject json = new JSONObject().put("id", p.id).put("name", p.name)
                    .put("title", p.title).put("summary", p.summary)
                    .put("description", p.description).put("author", p.author)
                    .put("artwork", p.artwork).put("category", p.category)
                    .put("audioFolder", p.audioFolder).put("ownerClassName", p.ownerClassName)
                    .put("detailActivityClassName", p.detailActivityClassName)
                    .put("sourceType", p.sourceType.name()).put("sortMode", p.sortMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex).put("items", items);
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length() && state != StoreState.CANCELLED; i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                item.date = o.optString("date", null);
                item.duration = o.getInt("duration");
                p.items.add(item);
            }
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.summary = json.optString("summary", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.artwork = json.optString("artwork", null);
            p.category = json.optString("category", null);
            p.audioFolder = json.optString("audioFolder", null);
            p.ownerClassName = json.optString("ownerClassName", "");
            p.detailActivityClassName = json.optString("detailActivityClassName", null);
            p.sourceType = SourceType.valueOf(json.getString("sourceType"));
            p.sortMode = SortMode.valueOf(json.getString("sortMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }
    }
}
