package com.mivorio.dev804224.app945856;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play modes and, once a podcast feed entry is
 * expanded, the feed's channel fields.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current one completed. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** AUTOMATIC: built by the app from the screen's array resources. */
    public enum PlaylistSource { AUTOMATIC }

    public String id, title, description, link, imageUrl, author, artist, album, genre, language, subtitle;
    /** Asset tracks are read below this folder of the app's assets when it is set: the id's part before a '/'. */
    public String folder;
    /** Class name of the screen that owns the playlist; by default the one its folder names. */
    public String ownerClass;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    /** The item indexes in the order that next and previous follow while shuffleMode is SHUFFLE. */
    private final List<Integer> playOrder = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(String id) {
        this.id = id;
    }

    /** A playlist needs expanding when one of its entries is a podcast feed. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId), files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen moves the service's current track over to a new playlist. */
    public static void onSync() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its order or contents now. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very list. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        List<Integer> order = playOrder(), otherOrder = other.playOrder();
        for (int i = 0; i < order.size(); i++) {
            if (!items.get(order.get(i)).isSameItem(other.items.get(otherOrder.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a random play order with the current track first; the items keep their order. */
    public void shuffle() {
        playOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) playOrder.add(i);
        }
        Collections.shuffle(playOrder);
        if (currentIndex != -1) playOrder.add(0, currentIndex);
    }

    /** The item indexes in play order: the shuffled order while shuffleMode is SHUFFLE, else the list's. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (playOrder.size() != items.size()) shuffle();
            return playOrder;
        }
        List<Integer> listOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            listOrder.add(i);
        }
        return listOrder;
    }

    /**
     * Moves to the next track in play order: a completed track plays again under ONE_TRACK; past
     * the last track only ALL_TRACKS wraps to the first. Returns false when there is no next track.
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) return false;
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS wraps to the last. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return new JSONObject().put("id", id).put("title", title).put("description", description).put("link", link)
                .put("imageUrl", imageUrl).put("author", author).put("artist", artist).put("album", album).put("genre", genre)
                .put("language", language).put("subtitle", subtitle).put("folder", folder).put("ownerClass", ownerClass)
                .put("source", source == null ? null : source.name()).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("currentIndex", currentIndex).put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist(json.getString("id"));
        p.title = json.optString("title", null);
        p.description = json.optString("description", null);
        p.link = json.optString("link", null);
        p.imageUrl = json.optString("imageUrl", null);
        p.author = json.optString("author", null);
        p.artist = json.optString("artist", null);
        p.album = json.optString("album", null);
        p.genre = json.optString("genre", null);
        p.language = json.optString("language", null);
        p.subtitle = json.optString("subtitle", null);
        p.folder = json.optString("folder", null);
        p.ownerClass = json.optString("ownerClass", null);
        p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            p.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        p.setCurrentIndex(json.getInt("currentIndex"));
        return p;
    }

    /**
     * Builds a playlist: from a screen's array resources (addTracks), or from the arrays with every
     * podcast feed entry fetched over HTTP and replaced by its episodes (expand).
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE }

        public String playlistId, title, description, link, imageUrl, author, artist, album, genre, language, subtitle;
        public String ownerClass;
        public PlaylistSource source;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled, failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context owner) {
            ownerClass = owner.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops an expansion in hand, a feed download included. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) open.disconnect();
        }

        /** Adds the tracks the arrays name, feed entries as they are. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId), types = res.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks the arrays name, each podcast feed replaced by its episodes and its channel
         * fields taken into the playlist's. A feed that can't be had fails the whole expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            state = State.DONE;
            return this;
        }

        private void readFeed(String url) throws Exception {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem episode = null;
                boolean inImage = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName() == null ? "" : parser.getName().substring(parser.getName().indexOf(':') + 1);
                    if (event == XmlPullParser.END_TAG) {
                        if (name.equals("item") && episode != null) {
                            if (episode.uri != null) items.add(episode);
                            episode = null;
                        } else if (name.equals("image")) {
                            inImage = false;
                        }
                        continue;
                    }
                    if (event != XmlPullParser.START_TAG) continue;
                    if (name.equals("item")) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                    } else if (episode != null) {
                        if (name.equals("enclosure")) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if (name.equals("title")) {
                            episode.title = parser.nextText();
                        } else if (name.equals("description")) {
                            episode.description = parser.nextText();
                        }
                    } else if (name.equals("image")) {
                        String href = parser.getAttributeValue(null, "href");
                        if (href != null) {
                            imageUrl = href;
                        } else {
                            inImage = true;
                        }
                    } else if (inImage) {
                        if (name.equals("url")) imageUrl = parser.nextText();
                    } else if (name.equals("title")) {
                        title = parser.nextText();
                    } else if (name.equals("description")) {
                        description = parser.nextText();
                    } else if (name.equals("link") && parser.getAttributeCount() == 0) {
                        link = parser.nextText();
                    } else if (name.equals("language")) {
                        language = parser.nextText();
                    } else if (name.equals("author")) {
                        author = parser.nextText();
                    } else if (name.equals("subtitle")) {
                        subtitle = parser.nextText();
                    } else if (name.equals("category") && genre == null) {
                        String text = parser.getAttributeValue(null, "text");
                        genre = text != null ? text : parser.nextText();
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when an expansion failed. */
        public Playlist build() {
            if (failed) return null;
            Playlist p = new Playlist(playlistId);
            p.title = title;
            p.description = description;
            p.link = link;
            p.imageUrl = imageUrl;
            p.author = author;
            p.artist = artist;
            p.album = album;
            p.genre = genre;
            p.language = language;
            p.subtitle = subtitle;
            p.folder = playlistId != null && playlistId.indexOf('/') > 0 ? playlistId.substring(0, playlistId.indexOf('/')) : null;
            p.ownerClass = ownerClass != null || p.folder == null ? ownerClass : Playlist.class.getPackage().getName() + "." + p.folder;
            p.source = source;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.items.addAll(items);
            if (!items.isEmpty()) p.currentIndex = 0;
            return p;
        }
    }

    /**
     * A playlist saved as JSON, with the time it was saved, in the app's files folder. Setting
     * action to CANCEL stops a load or save in hand.
     */
    public static class PlaylistFile {
        public enum FileAction { NONE, LOAD, SAVE, CANCEL }

        public volatile FileAction action = FileAction.NONE;
        public long timestamp;
        private Playlist playlist;
        private boolean error;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return action == FileAction.LOAD;
        }

        public boolean isSaving() {
            return action == FileAction.SAVE;
        }

        public boolean isCancelled() {
            return action == FileAction.CANCEL;
        }

        /** The file was read but held no playlist. */
        public boolean hasError() {
            return error;
        }

        /** Reads the file; a missing one throws FileNotFoundException, one that holds no playlist an IOException. */
        public void load(Context context, String filename) throws IOException {
            if (!start(FileAction.LOAD)) return;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) return;
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = Playlist.fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                error = true;
                throw new IOException("No playlist in " + filename, e);
            }
            finish();
        }

        /** The playlist read by load. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time; a cancelled save leaves the old file and throws. */
        public void save(Context context, String filename) throws IOException {
            if (!start(FileAction.SAVE)) throw new IOException("Save cancelled");
            File file = new File(context.getFilesDir(), filename), part = new File(file.getPath() + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (isCancelled() || !part.renameTo(file)) {
                part.delete();
                throw new IOException(isCancelled() ? "Save cancelled" : "Can't write " + file);
            }
            finish();
        }

        private synchronized boolean start(FileAction what) {
            if (isCancelled()) return false;
            action = what;
            return true;
        }

        private synchronized void finish() {
            if (!isCancelled()) action = FileAction.NONE;
        }
    }
}
