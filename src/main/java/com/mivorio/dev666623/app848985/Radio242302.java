/*
 * Supplies StationActivity with this station's key, title, row layout, track arrays and
 * Radio242302_PlaylistManager's playlist and status. It also creates a fresh set of $15 to $18
 * helpers for each lookup. Two hooks are this station's own. isNewBadUrl compares a URL against
 * lastFailedUrl. trackInfoChanged copies the six track* staging fields into the trackInfo fields
 * and redraws. showTrackInfoDialog and stopTrackLookupTimeout simply forward to
 * resetTrackInfoScroll and endTrackInfoLookup.
 */
package com.mivorio.dev666623.app848985;

/**
 * The screen of station 242302 on the shared station screen: its data, its playlist manager, and
 * its own track-info helpers (Radio242302$15 to $18) with the members they call.
 */
public class Radio242302 extends StationActivity {
    /**
     * These staging fields are copied by trackInfoChanged. No code in this class writes them.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Volatile, so a read in isNewBadUrl sees the latest write from any thread.
     */
    volatile String lastFailedUrl;

    @Override
    protected String getStation() {
        return "Radio242302";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Radio242302_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio242302;
    }

    @Override
    protected int[] getTrackArrays() {
        return new int[] {R.array.Radio242302_track_files, R.array.Radio242302_track_titles, R.array.Radio242302_track_descriptions, R.array.Radio242302_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio242302_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio242302_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio242302_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Radio242302_PlaylistManager.getStatus(this);
    }

    @Override
    protected MetadataTask2.ResultListener newStatusListener(AudioItem item) {
        return new Radio242302$15(this, item);
    }

    @Override
    protected InfoCallback newTagsCallback(AudioItem item) {
        return new Radio242302$16(this, item);
    }

    @Override
    protected Runnable newNoTagsRunnable(AudioItem item) {
        return new Radio242302$17(this, item);
    }

    @Override
    protected Runnable newNoInfoRunnable() {
        return new Radio242302$18(this);
    }

    /** The stream whose status lookup failed last is kept in lastFailedUrl. */
    @Override
    boolean isNewBadUrl(String url) {
        // A null URL always gives false. For example, with lastFailedUrl null, "u" gives true;
        // with lastFailedUrl "u", "u" gives false and "v" gives true.
        return url != null && !url.equals(this.lastFailedUrl);
    }

    void showTrackInfoDialog() {
        // Only resets the scroll of the track-info view; it opens no dialog.
        this.resetTrackInfoScroll();
    }

    /** The helpers' track fields become the track info that dialog 2 shows. */
    void trackInfoChanged() {
        this.trackInfoTitle = this.trackTitle;
        this.trackInfoArtist = this.trackArtist;
        this.trackInfoAlbum = this.trackAlbum;
        this.trackInfoYear = this.trackYear;
        this.trackInfoShoutcast = this.trackShoutcast;
        this.trackInfoDescription = this.trackDescription;
        // The view is redrawn after all six copies, so it shows one consistent set.
        this.fillTrackInfoView();
    }

    void stopTrackLookupTimeout() {
        // Forwards to endTrackInfoLookup; no timer appears in this class.
        this.endTrackInfoLookup();
    }
}
