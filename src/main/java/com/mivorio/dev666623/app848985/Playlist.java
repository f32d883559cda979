package com.mivorio.dev666623.app848985;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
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
     * Builds a playlist from a station's four string arrays (_track_files, _track_titles,
     * _track_descriptions, _track_types, one entry per track). The screen sets the fields, then
     * calls build.
     */
    public static class PlaylistExpander {

        final Context context;
        /** The folder under the app's assets that holds the playlist's asset tracks. */
        public String storageName = "";
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class name of the screen that owns the playlist; it becomes the playlist's id. */
        public String ownerName = "";
        final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return this.addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        /** Adds one track per entry of files, with the title, description and type at its index. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                this.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.from(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.ownerName;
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
