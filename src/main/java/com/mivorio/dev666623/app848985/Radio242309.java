/*
 * Supplies StationActivity with this station's key, title, row layout, track arrays and
 * Radio242309_PlaylistManager's state. This manager names its playlist accessors getSharedPlaylist
 * and setSharedPlaylist and its status reader readStatus. Each lookup gets new $15 to $18 helpers
 * bound to this activity and the item. Four static bridges take the activity as their first
 * argument and forward to its track-info methods: show the result, end the lookup, redraw the
 * view, and reset the scroll.
 */
package com.mivorio.dev666623.app848985;

/**
 * The screen of station 242309 on the shared station screen: its data, its playlist manager, and
 * its own track-info helpers (Radio242309$15 to $18) with the members they call.
 */
public class Radio242309 extends StationActivity {
    @Override
    protected String getStation() {
        return "Radio242309";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Radio242309_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio242309;
    }

    @Override
    protected int[] getTrackArrays() {
        // The order is files, titles, descriptions, types, the same as in the other station files.
        return new int[] {R.array.Radio242309_track_files, R.array.Radio242309_track_titles, R.array.Radio242309_track_descriptions, R.array.Radio242309_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio242309_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is read from the manager's static state, so every instance of this screen
        // sees the same one.
        return Radio242309_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // The playlist is written back to the same static slot that getManagerPlaylist reads.
        Radio242309_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // The manager reads the status with this activity as its Context.
        return Radio242309_PlaylistManager.readStatus(this);
    }

    @Override
    protected MetadataTask2.ResultListener newStatusListener(AudioItem item) {
        return new Radio242309$15(this, item);
    }

    @Override
    protected InfoCallback newTagsCallback(AudioItem item) {
        return new Radio242309$16(this, item);
    }

    @Override
    protected Runnable newNoTagsRunnable(AudioItem item) {
        return new Radio242309$17(this, item);
    }

    @Override
    protected Runnable newNoInfoRunnable() {
        return new Radio242309$18(this);
    }

    /**
     * The helpers call these bridges with the activity passed explicitly.
     */
    static void showTrackInfo(Radio242309 radio, AudioItem item, StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    static void endTrackInfoLookup(Radio242309 radio) {
        radio.endTrackInfoLookup();
    }

    static void fillTrackInfoView(Radio242309 radio) {
        radio.fillTrackInfoView();
    }

    static void resetTrackInfoScroll(Radio242309 radio) {
        radio.resetTrackInfoScroll();
    }
}
