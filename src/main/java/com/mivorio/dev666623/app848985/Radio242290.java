/*
 * Fills in StationActivity's per-station hooks: the station key, the title, the row layout, four
 * track array resources, and the playlist and status held by its own static playlist manager. For
 * each track-info lookup it creates fresh helper objects that are bound to this activity and the
 * item. The static bridges below give those helpers access to the activity's track-info methods.
 * applyInfoFields copies the six info* values into the trackInfo fields and then redraws the info
 * view.
 */
package com.mivorio.dev666623.app848985;

/**
 * The screen of station 242290 on the shared station screen: its data, its playlist manager, and
 * its own track-info helpers (Radio242290$15 to $18) with the members they call.
 */
public class Radio242290 extends StationActivity {
    /**
     * These fields stage values for applyInfoFields. No code in this class writes them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    @Override
    protected String getStation() {
        return "Radio242290";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Radio242290_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio242290;
    }

    @Override
    protected int[] getTrackArrays() {
        // The four resources come in a fixed order: files, titles, descriptions, types. Every
        // station file here returns them in this same order.
        return new int[] {R.array.Radio242290_track_files, R.array.Radio242290_track_titles, R.array.Radio242290_track_descriptions, R.array.Radio242290_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio242290_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio242290_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio242290_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // The manager reads the status with this activity as its Context.
        return Radio242290_PlaylistManager.getStatus(this);
    }

    @Override
    protected MetadataTask2.ResultListener newStatusListener(AudioItem item) {
        // Each call returns a new listener for the given item, so no lookup shares its state with
        // another.
        return new Radio242290$15(this, item);
    }

    @Override
    protected InfoCallback newTagsCallback(AudioItem item) {
        return new Radio242290$16(this, item);
    }

    @Override
    protected Runnable newNoTagsRunnable(AudioItem item) {
        return new Radio242290$17(this, item);
    }

    @Override
    protected Runnable newNoInfoRunnable() {
        return new Radio242290$18(this);
    }

    /**
     * A static bridge: it passes the activity explicitly and forwards to the instance method.
     */
    static void showTrackInfo(Radio242290 radio, AudioItem item, StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    static void endTrackInfoLookup(Radio242290 radio) {
        radio.endTrackInfoLookup();
    }

    /** The helpers' info fields become the track info that dialog 2 shows. */
    static void applyInfoFields(Radio242290 radio) {
        radio.trackInfoTitle = radio.infoTitle;
        radio.trackInfoArtist = radio.infoArtist;
        radio.trackInfoAlbum = radio.infoAlbum;
        radio.trackInfoYear = radio.infoYear;
        radio.trackInfoShoutcast = radio.infoShoutcast;
        radio.trackInfoDescription = radio.infoDescription;
        // The view is redrawn only after all six fields are copied, so it never shows a mix of old
        // and new values.
        radio.fillTrackInfoView();
    }

    static void resetTrackInfoScroll(Radio242290 radio) {
        radio.resetTrackInfoScroll();
    }
}
