package com.mivorio.dev666623.app848985;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A screen's list of tracks, with the track that is current and the order of play. Its id is the
 * class name of the screen that owns it, and folder is the folder under the app's assets that
 * holds its asset tracks. AudioService plays it and keeps playerState up to date.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** When the playlist is loaded: AUTOMATIC, as its screen opens. */
    public enum LoadMode {
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked (MANUAL), or a track ended (AUTOMATIC). */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    public String id = "";
    public String title = "";
    public String description = "";
    public String imageUrl = "";
    public String author = "";
    public String link = "";
    public String folder = "";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    private final Random random = new Random();

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 while the playlist is empty. */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == this.currentIndex;
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (AudioItem.areSame(this.items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same owner's id. A playlist keeps its id when it is loaded again or
     * expanded, so its items may differ.
     */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(this.id, other.id);
    }

    /**
     * Moves to the track that plays next and returns false when there is none. A track that ends
     * repeats under ONE_TRACK; shuffle picks another track at random; in order, the last track
     * goes back to the first when the user asks or under ALL_TRACKS, and ends the playlist when
     * it ends by itself.
     */
    public boolean advance(AdvanceMode mode) {
        int size = this.items.size();
        if (size == 0) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
            return true;
        }
        if (this.shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            int next = this.random.nextInt(size - 1);
            this.currentIndex = next >= this.currentIndex ? next + 1 : next;
            return true;
        }
        int next = this.currentIndex + 1;
        if (next >= size) {
            if (mode == AdvanceMode.AUTOMATIC && this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        this.currentIndex = next;
        return true;
    }

    /** Moves to the track before the current one, from the first to the last. */
    public boolean previous() {
        int size = this.items.size();
        if (size == 0) {
            return false;
        }
        this.currentIndex = this.currentIndex > 0 ? this.currentIndex - 1 : size - 1;
        return true;
    }

    /**
     * Whether a station's tracks hold a playlist file (.pls, .m3u) that must be fetched and
     * expanded into its entries before they can be listed.
     */
    public static boolean needsExpansion(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.from(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The playlist as JSON, which {@link #fromJson} reads back. */
    public JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : this.items) {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("type", item.type.name()));
        }
        return new JSONObject().put("id", this.id).put("title", this.title).put("description", this.description)
                .put("imageUrl", this.imageUrl).put("author", this.author).put("link", this.link)
                .put("folder", this.folder).put("loadMode", this.loadMode.name())
                .put("shuffleMode", this.shuffleMode.name()).put("repeatMode", this.repeatMode.name())
                .put("currentIndex", this.currentIndex).put("tracks", tracks);
    }

    public static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.getString("id");
        playlist.title = json.getString("title");
        playlist.description = json.getString("description");
        playlist.imageUrl = json.getString("imageUrl");
        playlist.author = json.getString("author");
        playlist.link = json.getString("link");
        playlist.folder = json.getString("folder");
        playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            playlist.items.add(new AudioItem(track.getString("title"), track.getString("description"),
                    track.getString("uri"), AudioItem.Type.valueOf(track.getString("type"))));
        }
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    /**
     * Reads a saved playlist back from a file in the app's storage, or saves one there. The file
     * holds the playlist's JSON form; its age is the file's last-modified time. A manager runs
     * load or save on its worker thread and may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** A loader for load. */
        public PlaylistLoader() {
        }

        /** A loader for save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file filename in the app's storage. A missing file throws
         * FileNotFoundException; a file that is not a saved playlist fails (IOException).
         */
        public void load(Context context, String filename) throws IOException {
            if (this.state == LoaderState.CANCELLED) {
                return;
            }
            this.state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            StringBuilder text = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                this.playlist = Playlist.fromJson(new JSONObject(text.toString()));
                this.timestamp = file.lastModified();
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            if (this.state != LoaderState.CANCELLED) {
                this.state = LoaderState.FINISHED;
            }
        }

        /** Writes the playlist into the file filename in the app's storage, replacing it. */
        public void save(Context context, String filename) throws IOException {
            this.state = LoaderState.RUNNING;
            try {
                byte[] data = this.playlist.toJson().toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
            this.state = LoaderState.FINISHED;
        }

        /** The playlist that load read. */
        public Playlist createPlaylist(Context context) {
            return this.playlist;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return this.state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }
    }

    /**
     * Builds a playlist from a station's four string arrays (_track_files, _track_titles,
     * _track_descriptions, _track_types, one entry per track). The screen sets the fields, then
     * calls build. A manager expands a playlist again through the (id, title) constructor: a
     * track of type playlist (.pls or .m3u on a server) is then downloaded and its entries added
     * in its place; a failed download makes build return null.
     */
    public static class PlaylistExpander {

        /** File endings of audio files: an entry of a downloaded playlist that ends so is REMOTE. */
        private static final String[] AUDIO_EXTENSIONS = {".mp3", ".ogg", ".aac", ".m4a", ".wav", ".flac", ".opus"};

        final Context context;
        /** The folder under the app's assets that holds the playlist's asset tracks. */
        public String storageName = "";
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class name of the screen that owns the playlist; it becomes the playlist's id. */
        public String ownerName = "";
        public String title = "";
        public String description = "";
        public String imageUrl = "";
        public String author = "";
        public String link = "";
        final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /** An expander for the playlist with this id (its owner's name) and title. */
        public PlaylistExpander(String id, String title) {
            this.context = null;
            this.ownerName = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return this.addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        /**
         * Adds one track per entry of files, with the title, description and type at its index. A
         * track of type playlist is downloaded and its entries are added in its place.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && this.state == PlaylistLoader.LoaderState.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.from(types[i]);
                if (type != AudioItem.Type.PLAYLIST) {
                    this.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                } else if (files[i].length() > 0) {
                    try {
                        this.addEntries(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.state = PlaylistLoader.LoaderState.FAILED;
                    }
                }
            }
            if (this.state == PlaylistLoader.LoaderState.RUNNING) {
                this.state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /**
         * Downloads the .pls or .m3u playlist at uri and adds its entries, each with its own
         * title when the playlist gives one, else the playlist track's title.
         */
        private void addEntries(String uri, String title, String description) throws IOException {
            File file = File.createTempFile("playlist", null);
            try {
                HttpUtils.download(HttpUtils.openConnection(uri, null, null, 15000, 15000), file, new HttpUtils.ProgressListener() {
                    @Override
                    public boolean onProgress(long progressBytes) {
                        return PlaylistExpander.this.isCancelled();
                    }

                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }

                    @Override
                    public int getChunkSize() {
                        return 4096;
                    }
                });
                if (this.isCancelled()) {
                    return;
                }
                List<String> lines = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                } finally {
                    reader.close();
                }
                List<String> uris = new ArrayList<String>();
                List<String> titles = new ArrayList<String>();
                if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                    // .pls: FileN=uri and TitleN=title.
                    Map<String, String> plsTitles = new HashMap<String, String>();
                    List<String> numbers = new ArrayList<String>();
                    for (String line : lines) {
                        int equals = line.indexOf('=');
                        String key = equals > 0 ? line.substring(0, equals).toLowerCase() : "";
                        if (key.startsWith("file")) {
                            numbers.add(key.substring(4));
                            uris.add(line.substring(equals + 1).trim());
                        } else if (key.startsWith("title")) {
                            plsTitles.put(key.substring(5), line.substring(equals + 1).trim());
                        }
                    }
                    for (String number : numbers) {
                        titles.add(plsTitles.get(number));
                    }
                } else {
                    // .m3u: one uri a line, each after an optional "#EXTINF:length,title".
                    String entryTitle = null;
                    for (String line : lines) {
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (!line.startsWith("#")) {
                            uris.add(line);
                            titles.add(entryTitle);
                            entryTitle = null;
                        }
                    }
                }
                for (int i = 0; i < uris.size(); i++) {
                    String entryTitle = titles.get(i);
                    this.tracks.add(new AudioItem(TextUtils.isEmpty(entryTitle) ? title : entryTitle, description,
                            uris.get(i), isAudioFile(uris.get(i)) ? AudioItem.Type.REMOTE : AudioItem.Type.STREAM));
                }
            } finally {
                file.delete();
            }
        }

        private static boolean isAudioFile(String uri) {
            String path = uri.toLowerCase();
            for (String extension : AUDIO_EXTENSIONS) {
                if (path.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }

        /** Stops an expansion: a running download ends and build gives nothing. */
        public void cancel() {
            this.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.LoaderState.PENDING;
        }

        /** The playlist, or null when a download failed or the expansion was cancelled. */
        public Playlist build() {
            if (this.state == PlaylistLoader.LoaderState.FAILED || this.state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.ownerName;
            playlist.title = this.title;
            playlist.description = this.description;
            playlist.imageUrl = this.imageUrl;
            playlist.author = this.author;
            playlist.link = this.link;
            playlist.folder = this.storageName;
            playlist.loadMode = this.loadMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.items.addAll(this.tracks);
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            return playlist;
        }
    }
}
