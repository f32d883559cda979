/*
 * Gives StationActivity everything that is particular to this station: the name that prefixes its
 * manager actions and files, its title, row layout and four track arrays, and the static calls of
 * Radio242315_PlaylistManager that hold the station's playlist and report its status. The four
 * factory hooks create this station's track-info helpers, and the static methods at the end pass
 * their calls on to the track-info members of the screen.
 */
package com.mivorio.dev666623.app848985;

/**
 * The screen of station 242315 on the shared station screen: its data, its playlist manager, and
 * its own track-info helpers (Radio242315ResultListener, Radio242315InfoCallback,
 * Radio242315RefreshRunnable, Radio242315ToastRunnable) with the members they call.
 */
public class Radio242315 extends StationActivity {
    @Override
    protected String getStation() {
        return "Radio242315";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Radio242315_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio242315;
    }

    @Override
    protected int[] getTrackArrays() {
        // The order is fixed: StationActivity reads index 0 as files, 1 as titles, 2 as
        // descriptions and 3 as types, both for the EXPAND extras and for
        // Playlist.needsExpansion(this, arrays[3], arrays[0]).
        return new int[] {R.array.Radio242315_track_files, R.array.Radio242315_track_titles, R.array.Radio242315_track_descriptions, R.array.Radio242315_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio242315_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio242315_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // StationActivity stores its freshly built playlist here just before it starts an EXPAND
        // request, and reads it back through getManagerPlaylist after the manager's broadcast.
        Radio242315_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Radio242315_PlaylistManager.readStatus(this);
    }

    @Override
    protected MetadataTask2.ResultListener newStatusListener(AudioItem item) {
        return new Radio242315ResultListener(this, item);
    }

    @Override
    protected InfoCallback newTagsCallback(AudioItem item) {
        return new Radio242315InfoCallback(this, item);
    }

    @Override
    protected Runnable newNoTagsRunnable(AudioItem item) {
        return new Radio242315RefreshRunnable(this, item);
    }

    @Override
    protected Runnable newNoInfoRunnable() {
        return new Radio242315ToastRunnable(this);
    }

    /**
     * These static methods let a helper that holds the screen reach its package-private track-info
     * members; each one makes a single call on the given screen.
     */
    static void showTrackInfo(Radio242315 outer, AudioItem item, StreamInfo info) {
        outer.showTrackInfo(item, info);
    }

    static void hideTrackInfoProgress(Radio242315 outer) {
        outer.endTrackInfoLookup();
    }

    static void updateTrackInfoViews(Radio242315 outer) {
        outer.fillTrackInfoView();
    }

    static void resetTrackInfoFields(Radio242315 outer) {
        outer.resetTrackInfoScroll();
    }
}
