/*
 * Supplies StationActivity with this station's key, title, row layout, track arrays and the
 * playlist and status of Radio242304_PlaylistManager. The status is read with readStatus rather
 * than getStatus. Each lookup gets new $15 to $18 helpers bound to this activity and the item.
 * Four static bridges take the activity as their first argument and forward to its track-info
 * methods: show the result, end the lookup, redraw the view, and reset the scroll.
 */
package com.mivorio.dev666623.app848985;

/**
 * The screen of station 242304 on the shared station screen: its data, its playlist manager, and
 * its own track-info helpers (Radio242304$15 to $18) with the members they call.
 */
public class Radio242304 extends StationActivity {
    @Override
    protected String getStation() {
        return "Radio242304";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Radio242304_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio242304;
    }

    @Override
    protected int[] getTrackArrays() {
        // The order is files, titles, descriptions, types, the same as in the other station files.
        return new int[] {R.array.Radio242304_track_files, R.array.Radio242304_track_titles, R.array.Radio242304_track_descriptions, R.array.Radio242304_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio242304_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio242304_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio242304_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // This manager's status reader is named readStatus, and it takes this activity as its
        // Context.
        return Radio242304_PlaylistManager.readStatus(this);
    }

    @Override
    protected MetadataTask2.ResultListener newStatusListener(AudioItem item) {
        // A new listener is created per call, bound to this activity and the item.
        return new Radio242304$15(this, item);
    }

    @Override
    protected InfoCallback newTagsCallback(AudioItem item) {
        return new Radio242304$16(this, item);
    }

    @Override
    protected Runnable newNoTagsRunnable(AudioItem item) {
        return new Radio242304$17(this, item);
    }

    @Override
    protected Runnable newNoInfoRunnable() {
        return new Radio242304$18(this);
    }

    /**
     * The helpers call these bridges with the activity passed explicitly.
     */
    static void showTrackInfo(Radio242304 radio, AudioItem item, StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    static void endTrackInfoLookup(Radio242304 radio) {
        radio.endTrackInfoLookup();
    }

    static void fillTrackInfoView(Radio242304 radio) {
        radio.fillTrackInfoView();
    }

    static void resetTrackInfoScroll(Radio242304 radio) {
        radio.resetTrackInfoScroll();
    }
}
