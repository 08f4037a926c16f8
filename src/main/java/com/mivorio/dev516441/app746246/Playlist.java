/*
 * Holds an unmodifiable list of AudioItems with a current index, and moves through it by repeat
 * and shuffle mode; in shuffle a BitSet records the tracks played so a round does not repeat one.
 * PlaylistBuilder collects station entries, and its build fetches each playlist file entry over
 * HTTP and puts the streams it lists in its place. cancel may come from another thread and closes
 * the open connection. PlaylistLoader writes a Playlist as one JSON object to the app's private
 * files and reads it back with load and then readPlaylist. Its state stays CANCELLED once set.
 */
package com.mivorio.dev516441.app746246;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks and stations, with the current track and the play order.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the playlist moves on: the listener asked for the next track, or the current one ended. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    private static final Random random = new Random();

    public String id;
    public String name;
    /** The asset folder that holds the playlist's asset files. */
    public String folder;
    public String ownerClassName;
    public String description;
    public String album;
    public String artist;
    public String artworkUrl;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Null unless set. save writes a null field as no key at all, and readPlaylist turns an absent
     * key back into null.
     */
    public ExpandMode expandMode;

    /**
     * save reads this list directly to write the items.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex stores other out-of-range values unchecked.
     */
    private int currentIndex = -1;
    /** Tracks already played in this round of shuffling. */
    private final BitSet played = new BitSet();

    Playlist(List<AudioItem> items) {
        // The copy keeps later changes to the caller's list out of the playlist, and the wrapper
        // makes the items read-only.
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /** Called before a screen compares its playlist with the one the service plays. */
    public static void prepare() {
    }

    /** Whether the station arrays hold a playlist file at a URL, which a playlist manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.PLAYLIST_FILE.name().equals(types[i]) && URLUtil.isNetworkUrl(files[i]))
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for -1 and any index past the end, which is what getCurrentItem and getUri
        // rely on when there is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, as decided by AudioItem.matches; -1 when nothing matches.
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri is never found.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** Whether the other playlist is the same list (the same id), perhaps loaded or expanded again. */
    public boolean matches(Playlist other) {
        // A playlist with a null id matches nothing, not even itself; use isSameInstance for
        // identity.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Moves to the track before the current one in the list; with ALL_TRACKS the first wraps to the last. */
    public void previous() {
        int index = currentIndex - 1;
        // Before the first track, or from no current track (-1), OFF and ONE_TRACK go to index 0,
        // and Math.min gives -1 for an empty list. ALL_TRACKS goes to the last index, which is
        // also -1 when the list is empty. Shuffle does not affect this order.
        if (index < 0)
            index = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : Math.min(0, items.size() - 1);
        currentIndex = index;
    }

    /**
     * Moves to the next track: the next in the list, or with SHUFFLE one not yet played in this
     * round. At the end ALL_TRACKS starts again; OFF stays on the last track when asked and
     * leaves no current track (-1) when it ended. ONE_TRACK repeats a track that ended.
     */
    public void moveToNext(AdvanceReason reason) {
        int count = items.size();
        // Only a track that ended is repeated; a MANUAL advance under ONE_TRACK moves on as usual.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex))
            return;
        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The track being left counts as played before the next one is drawn.
            if (isValidIndex(currentIndex))
                played.set(currentIndex);
            next = pickUnplayed(count);
            // The round is used up. ALL_TRACKS starts a new round, still leaving out the current
            // track so it is not played twice in a row. With one track nothing else is left, so it
            // stays on index 0.
            if (next == -1 && repeatMode == RepeatMode.ALL_TRACKS) {
                played.clear();
                next = pickUnplayed(count);
                if (next == -1)
                    next = currentIndex;
            }
        } else {
            next = currentIndex + 1;
            // With 3 tracks and current index 2, next is 3. ALL_TRACKS wraps to 0, and OFF gives
            // -1. The count > 0 check keeps an empty list at -1 under ALL_TRACKS.
            if (next >= count)
                next = (repeatMode == RepeatMode.ALL_TRACKS && count > 0) ? 0 : -1;
        }
        // No next track. The shuffle round is reset either way, but a MANUAL advance keeps the
        // current index (it stays on the last track) while COMPLETED leaves -1.
        if (next == -1) {
            played.clear();
            if (reason == AdvanceReason.MANUAL)
                return;
        }
        currentIndex = next;
    }

    /** A random track that is neither played in this round nor the current one, or -1. */
    private int pickUnplayed(int count) {
        List<Integer> left = new ArrayList<Integer>();
        // The current track is left out even when it is not yet marked in played.
        for (int i = 0; i < count; i++) {
            if (!played.get(i) && i != currentIndex)
                left.add(i);
        }
        return left.isEmpty() ? -1 : left.get(random.nextInt(left.size()));
    }


    /**
     * Builds a playlist from station entries. Building expands each playlist file entry (a .pls
     * or .m3u at a URL): it is fetched and replaced by the streams it lists.
     */
    public static class PlaylistBuilder {

        private static final String TAG = "PlaylistBuilder";
        /**
         * Used as both the connect and the read timeout of each playlist file fetch.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /** A PLS line such as File1=..., Title1=... or NumberOfEntries=... */
        private static final Pattern PLS_LINE = Pattern.compile("([A-Za-z]+)(\\d*)=(.*)");

        public String id;
        public String name;
        public String ownerClassName;
        public String description;
        public String album;
        public String artist;
        public String artworkUrl;
        public ExpandMode expandMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Entries in the order they were added, not yet expanded.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * These flags are volatile because another thread reads them, or calls cancel, while build
         * runs.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * Set only while expand reads a playlist file, so cancel can close it from another thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves id and name null; set the public fields before build.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one entry per file; the track types are the words of AudioItem.TrackType. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                // The four arrays are indexed together, so a shorter titles, descriptions or types
                // array throws ArrayIndexOutOfBoundsException. A type word that is not a TrackType
                // name throws IllegalArgumentException from valueOf.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            return this;
        }

        /** Adds the entries of a screen's four station arrays. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** The playlist, or null when a playlist file could not be read or building was cancelled. */
        public Playlist build() {
            // Set before any fetch so isRunning is true for the whole build; finished is set in
            // the finally block whatever the outcome.
            started = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (AudioItem track : tracks) {
                    // Cancellation is checked between entries; expand checks again before it
                    // connects.
                    if (cancelled)
                        return null;
                    // The streams take the position of the playlist file entry, in the order the
                    // file lists them.
                    if (track.type == AudioItem.TrackType.PLAYLIST_FILE)
                        items.addAll(expand(track));
                    else
                        items.add(track);
                }
                Playlist playlist = new Playlist(items);
                playlist.id = id;
                playlist.name = name;
                playlist.ownerClassName = ownerClassName;
                playlist.description = description;
                playlist.album = album;
                playlist.artist = artist;
                playlist.artworkUrl = artworkUrl;
                playlist.expandMode = expandMode;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // A cancel that lands after the last fetch still makes build return null.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                // cancel disconnects the open connection, and the failing read that follows is
                // expected, so only failures while not cancelled are logged.
                if (!cancelled)
                    Log.w(TAG, "Cannot expand playlist " + id, e);
                return null;
            } catch (RuntimeException e) {
                // a connection that cancel() closes from another thread may fail inside HttpURLConnection
                if (!cancelled)
                    throw e;
                return null;
            } finally {
                finished = true;
            }
        }

        /** The streams that the playlist file of the entry lists. */
        private List<AudioItem> expand(AudioItem entry) throws IOException {
            URLConnection urlConnection = new URL(entry.uri).openConnection();
            // Addresses that do not give an HTTP or HTTPS connection, such as file: ones, fail the
            // whole build.
            if (!(urlConnection instanceof HttpURLConnection))
                throw new IOException("Not a web address: " + entry.uri);
            HttpURLConnection http = (HttpURLConnection) urlConnection;
            // The connection is published before the cancelled check. A cancel that sets its flag
            // after that check therefore finds the connection and closes it, and one that set it
            // before is seen by the check.
            connection = http;
            try {
                if (cancelled)
                    throw new IOException("Cancelled");
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // getInputStream makes the request and throws IOException for an HTTP error status
                // or a timeout.
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                List<AudioItem> streams = new ArrayList<AudioItem>();
                // TreeMap keeps the entries in numeric order, so File1, File2 and File10 come out
                // in that order wherever they appear in the file.
                Map<Integer, String> plsFiles = new TreeMap<Integer, String>();
                Map<Integer, String> plsTitles = new TreeMap<Integer, String>();
                String m3uTitle = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    Matcher pls = PLS_LINE.matcher(line);
                    // M3U: for "#EXTINF:-1,Jazz Radio" the title is "Jazz Radio". It names only
                    // the next URL line and is cleared once that line is used.
                    if (line.startsWith("#EXTINF:")) {
                        m3uTitle = line.substring(line.indexOf(',') + 1);
                    } else if (pls.matches()) {
                        // A PLS key is matched ignoring case and only when a number follows it.
                        // Lines such as NumberOfEntries=2 or Version=2 have no number and are
                        // skipped, and a Title without a matching File is never used.
                        if (pls.group(2).length() > 0 && "file".equalsIgnoreCase(pls.group(1)))
                            plsFiles.put(Integer.valueOf(pls.group(2)), pls.group(3));
                        else if (pls.group(2).length() > 0 && "title".equalsIgnoreCase(pls.group(1)))
                            plsTitles.put(Integer.valueOf(pls.group(2)), pls.group(3));
                    } else if (URLUtil.isNetworkUrl(line)) {
                        streams.add(stream(entry, line, m3uTitle));
                        m3uTitle = null;
                    }
                }
                // PLS streams are added after any M3U streams in the same file.
                for (Map.Entry<Integer, String> file : plsFiles.entrySet())
                    streams.add(stream(entry, file.getValue(), plsTitles.get(file.getKey())));
                // A file that lists no streams fails the whole build, not just this entry.
                if (streams.isEmpty())
                    throw new IOException("No streams listed in " + entry.uri);
                return streams;
            } finally {
                // Cleared before disconnecting, so a later cancel no longer reaches this
                // connection.
                connection = null;
                http.disconnect();
            }
        }

        private static AudioItem stream(AudioItem entry, String uri, String title) {
            // The stream takes the entry's title when the file gave none or an empty one, keeps
            // the entry's description, and is always a LIVE_STREAM.
            return new AudioItem(uri, (title != null && title.length() > 0) ? title : entry.title,
                    entry.description, AudioItem.TrackType.LIVE_STREAM);
        }

        /** Stops building; a playlist file being read is closed. */
        public void cancel() {
            // May be called from any thread. Disconnecting makes a blocked read in expand fail,
            // and build then returns null.
            cancelled = true;
            HttpURLConnection http = connection;
            if (http != null)
                http.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before build has started and while not cancelled.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }


    /**
     * Saves a playlist as JSON in the app's private files and reads it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile so other threads see the current state. Once it is CANCELLED, begin refuses to
         * start and end leaves it unchanged.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the saved file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // While cancelled, nothing is read and json keeps whatever it held before.
            if (!begin())
                return;
            try {
                InputStream in = context.openFileInput(filename);
                // timestamp comes from the file's modification time, read after openFileInput has
                // confirmed that the file exists.
                timestamp = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // A cancel stops the copy; the text read so far is still parsed, and any
                    // exception is thrown while the state stays CANCELLED.
                    for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer))
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // A successful load leaves the state RUNNING; readPlaylist sets FINISHED, so call
                // load first and then readPlaylist.
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file that load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                if (json == null)
                    throw new IOException("No playlist loaded");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // A missing text field becomes null, and so does a missing type. A type name
                    // that is not a TrackType throws IllegalArgumentException, which is reported
                    // as FAILED.
                    AudioItem item = new AudioItem(string(object, "uri"), string(object, "title"),
                            string(object, "description"), value(AudioItem.TrackType.class, object, "type"));
                    item.artist = string(object, "artist");
                    item.album = string(object, "album");
                    item.year = string(object, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = string(json, "id");
                result.name = string(json, "name");
                result.folder = string(json, "folder");
                result.ownerClassName = string(json, "ownerClassName");
                result.description = string(json, "description");
                result.album = string(json, "album");
                result.artist = string(json, "artist");
                result.artworkUrl = string(json, "artworkUrl");
                result.state = value(AudioService.PlaybackState.class, json, "state");
                result.repeatMode = value(RepeatMode.class, json, "repeatMode");
                result.shuffleMode = value(ShuffleMode.class, json, "shuffleMode");
                result.expandMode = value(ExpandMode.class, json, "expandMode");
                // currentIndex is required, and a missing key throws JSONException. The shuffle
                // record is not saved, so a reloaded playlist starts a new round.
                result.currentIndex = json.getInt("currentIndex");
                end(LoaderState.FINISHED);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
                throw new IOException("Not a playlist", e);
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            // The result of begin is not checked, so save still writes after a cancel, but the
            // state then stays CANCELLED.
            begin();
            try {
                JSONArray array = new JSONArray();
                // Needs the constructor that takes a playlist; with the no-argument constructor
                // playlist is null and this throws NullPointerException.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", name(item.type)));
                }
                // org.json drops a key whose value is null, so null fields are absent from the
                // file, and string() reads an absent key back as null.
                JSONObject object = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("description", playlist.description)
                        .put("album", playlist.album)
                        .put("artist", playlist.artist)
                        .put("artworkUrl", playlist.artworkUrl)
                        .put("state", name(playlist.state))
                        .put("repeatMode", name(playlist.repeatMode))
                        .put("shuffleMode", name(playlist.shuffleMode))
                        .put("expandMode", name(playlist.expandMode))
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + playlist.id, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        private boolean begin() {
            if (state == LoaderState.CANCELLED)
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        private void end(LoaderState newState) {
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static String string(JSONObject object, String key) {
            // isNull is true for a JSON null and for a missing key. Without this check, optString
            // would turn a missing field into an empty string instead of null.
            return object.isNull(key) ? null : object.optString(key);
        }

        private static <E extends Enum<E>> E value(Class<E> type, JSONObject object, String key) {
            String name = string(object, key);
            // Enum.valueOf throws IllegalArgumentException for an unknown name, which readPlaylist
            // reports as FAILED.
            return name != null ? Enum.valueOf(type, name) : null;
        }
    }
}
