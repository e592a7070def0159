/*
 * Holds a playlist's descriptive fields, its play modes and an ordered track list with a current
 * index, and moves that index for next, previous and shuffle. Index and list access is
 * synchronized on the instance, while the mode fields are volatile so they can be set without the
 * lock. PlaylistBuilder fills the track list from resource arrays, fetching RSS feeds for podcast
 * entries. PlaylistLoader writes a playlist to app storage as JSON and rebuilds it from there.
 * Both helpers keep a volatile state that another thread can set to cancelled.
 */
package com.mivorio.dev530702.app1074895;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and its play modes. The item order is the play
 * order: shuffling permutes it in place. Safe to read from background threads.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /**
     * Why the playlist moves on: the listener asked for it, or the current track completed.
     */
    public enum AdvanceTrigger { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    /**
     * The asset folder of the tracks: the id up to its last '/'.
     */
    public String folder;
    public String source;
    public String sourceType;
    public int options;
    public int flags;
    /**
     * Class name of the screen that shows this playlist.
     */
    public String ownerClassName;
    /**
     * moveToNext and moveToPrevious read this under the lock, but it is written without the lock;
     * volatile makes a new mode visible to the next move.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Only touched under this object's lock; items() hands out copies.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The index is -1 when the list is empty. setCurrentIndex stores any value unchecked, and
     * getItem then returns null for one out of range.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> tracks) {
        this.id = id;
        // For example, id "podcasts/news/list" gives folder "podcasts/news", and an id without '/'
        // or a null id gives "".
        this.folder = id == null || id.lastIndexOf('/') < 0 ? "" : id.substring(0, id.lastIndexOf('/'));
        items.addAll(tracks);
        // A non-empty list starts on its first track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when one of the tracks is a podcast feed with a URL: such a list must be expanded
     * before it is shown. Missing arrays give false.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        try {
            String[] types = context.getResources().getStringArray(typesArrayRes);
            String[] files = context.getResources().getStringArray(filesArrayRes);
            // Stops at the shorter array, so a type without a matching file entry is never
            // counted.
            for (int i = 0; i < types.length && i < files.length; i++) {
                // A podcast entry whose file is empty has no feed URL and does not count.
                if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST && !files[i].isEmpty()) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Called before lists are compared. Playlists are complete when built, so there is nothing to
     * prepare.
     */
    public static void ensureInitialized() {
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * The item at the index, null when it is out of range.
     */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The first index holding the same track, -1 when none does.
     */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses isSameItem, not equals, so the index returned is that of the first
            // track isSameItem accepts.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first index of a track with this URI, -1 when none has it.
     */
    public synchronized int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null argument matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves the current index on. A manual move wraps at the end. After a completed track it
     * stays on ONE_TRACK, wraps on ALL_TRACKS and stops at the end when repeat is OFF. Returns
     * false when there is no track to move to.
     */
    public synchronized boolean moveToNext(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track after completion keeps the index. Because the index must be valid
        // for this, a list whose index is -1 or out of range still moves on.
        if (trigger == AdvanceTrigger.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with 3 tracks and index 2: a COMPLETED move with repeat OFF returns false and
        // leaves the index at 2, while a MANUAL move, or one on ALL_TRACKS, wraps to 0. From index
        // -1 the next index is 0.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (trigger == AdvanceTrigger.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves the current index back; at the first track it wraps to the last on ALL_TRACKS and
     * stays otherwise.
     */
    public synchronized void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // Example with 3 tracks: index 2 goes to 1, and index 0 goes to 2 only on ALL_TRACKS and
        // otherwise stays at 0. An index of -1 becomes 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Puts the tracks in a random order; the current track stays current at its new place.
     */
    public synchronized void shuffle() {
        // The current track is taken before the reorder and found again with the list's indexOf
        // afterwards. With no current track the index is left as it was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * The same logical playlist: the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very instance.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameShuffle(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares pairwise with isSameItem, so two lists with the same tracks in another order
        // differ.
        for (int i = 0; i < size(); i++) {
            if (!getItem(i).isSameItem(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    synchronized List<AudioItem> items() {
        // Returns a copy, so callers such as toJson can iterate without holding the lock and do
        // not see later changes.
        return new ArrayList<>(items);
    }

    /**
     * Builds a playlist from a screen's four parallel resource arrays (files, titles,
     * descriptions, types). addTracks expands podcast feeds into their episodes; a feed that
     * cannot be fetched is skipped. It can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until the first add, RUNNING while tracks are added and DONE after build.
         * cancel() can set CANCELLED at any time.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String name;
        public String ownerClassName;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String source;
        public String sourceType;
        public int options;
        public int flags;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that cancel() from another thread is seen by the loops in add and
         * fetchEpisodes, which check it between steps.
         */
        private volatile State state = State.PENDING;

        /**
         * Keeps nothing of the context. name stays null, so the built playlist has a null id and
         * an empty folder.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /**
         * Adds the arrays' tracks as they are, without fetching feeds; a missing array counts as
         * empty.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descs, int types) {
            Resources res = context.getResources();
            // expand is false here, so podcast entries stay single items with their feed URL as
            // the file.
            add(array(res, files), array(res, titles), array(res, descs), array(res, types), false);
            return this;
        }

        /**
         * Adds the tracks, replacing each podcast feed with its episodes.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            add(files, titles, descs, types, true);
            return this;
        }

        /**
         * The playlist, or null when the builder was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Playlist copies the collected tracks into its own list, so the builder's list is not
            // shared with it.
            Playlist playlist = new Playlist(name, tracks);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.source = source;
            playlist.sourceType = sourceType;
            playlist.options = options;
            playlist.flags = flags;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * A missing resource id gives an empty array, so fromResources adds nothing for it.
         */
        private static String[] array(Resources res, int id) {
            try {
                return res.getStringArray(id);
            } catch (Resources.NotFoundException e) {
                return new String[0];
            }
        }

        private void add(String[] files, String[] titles, String[] descs, String[] types, boolean expand) {
            // Only the first add moves PENDING to RUNNING; a later add leaves a CANCELLED or DONE
            // state as it is.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Cancellation is checked before each entry, so tracks already added stay in the list,
            // but build will return null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The files array sets the entry count, and a shorter types, titles or descs array
                // gives "" for the missing entries. For example, 3 files and 1 title leave the
                // last two titles empty.
                AudioItem.Type type = AudioItem.Type.parse(i < types.length ? types[i] : "");
                if (expand && type == AudioItem.Type.PODCAST) {
                    try {
                        // A feed's episodes take its place in order, and a feed with no enclosures
                        // adds nothing.
                        tracks.addAll(fetchEpisodes(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // a feed that cannot be had is left out
                    }
                } else {
                    tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descs.length ? descs[i] : "", type));
                }
            }
        }

        /**
         * One remote file for each item of an RSS feed that has an enclosure.
         */
        private List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Connecting waits at most 15 s and each read at most 30 s, so a stalled feed ends in
            // an IOException that add catches.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                String episodeTitle = "", episodeDescription = "", enclosure = null;
                boolean inItem = false;
                // The loop also ends on cancel, and the episodes found so far are returned.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    // Each item start clears the fields, so a value from the previous item never
                    // carries over.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        episodeTitle = "";
                        episodeDescription = "";
                        enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        episodeTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        episodeDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        // Only the url attribute of the enclosure is kept, and a later enclosure
                        // in the same item replaces an earlier one.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // An item without an enclosure URL is dropped, since there is nothing to
                        // play.
                        if (enclosure != null && !enclosure.isEmpty()) {
                            episodes.add(new AudioItem(enclosure, episodeTitle, episodeDescription, AudioItem.Type.FILE));
                        }
                    }
                }
            } finally {
                // The connection is disconnected whether parsing ended normally, by cancel or by
                // an exception.
                connection.disconnect();
            }
            return episodes;
        }
    }

    /**
     * Saves a playlist as JSON in app storage and loads it back, with the file's time as
     * timestamp. A missing file throws FileNotFoundException; a file that cannot be parsed leaves
     * the loader failed.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED while load reads. No method here sets that
         * value, so the caller writes the field.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Last-modified time of the file in milliseconds, set by load.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed file, kept until createPlaylist turns it into a Playlist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            try (FileInputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8 KB at a time and stops early once cancelled.
                for (int read; (read = in.read(buffer)) != -1 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, read);
                }
                // The timestamp is set even when the read was cancelled.
                timestamp = context.getFileStreamPath(file).lastModified();
                if (state != LoadState.CANCELLED) {
                    // The bytes are decoded as UTF-8, matching save.
                    json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // A JSON error leaves the loader FAILED and reaches the caller as an IOException.
                throw new IOException(e);
            }
        }

        /**
         * The playlist read by load, null when none was read or it cannot be parsed.
         */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                // items, uri, type, shuffleMode, repeatMode and currentIndex must be present; the
                // other keys fall back to null, "" or 0.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
                            AudioItem.Type.valueOf(t.getString("type")));
                    // A null default keeps a missing tag null, as it was before saving.
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.optString("id", null), items);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.link = json.optString("link", null);
                result.category = json.optString("category", null);
                result.source = json.optString("source", null);
                result.sourceType = json.optString("sourceType", null);
                result.options = json.optInt("options");
                result.flags = json.optInt("flags");
                result.ownerClassName = json.optString("ownerClassName", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The index is stored as saved, without a range check.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                return null;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items()) {
                // Title and description use put, so a null value leaves the key out, and optString
                // reads it back as "" rather than null.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
            }
            // putOpt skips null values, so absent fields come back as null through optString(key,
            // null).
            return new JSONObject().putOpt("id", playlist.id).putOpt("title", playlist.title)
                    .putOpt("description", playlist.description).putOpt("author", playlist.author)
                    .putOpt("imageUrl", playlist.imageUrl).putOpt("link", playlist.link)
                    .putOpt("category", playlist.category).putOpt("source", playlist.source)
                    .putOpt("sourceType", playlist.sourceType).put("options", playlist.options)
                    .put("flags", playlist.flags).putOpt("ownerClassName", playlist.ownerClassName)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.getCurrentIndex()).put("items", tracks);
        }
    }
}
