/*
 * Supplies StationActivity with this station's key, title, row layout, track arrays and
 * Radio242294_PlaylistManager's playlist and status. The track-info helpers are named classes, and
 * each is built for one lookup with this activity and the item. Instead of static bridges, three
 * package-private instance methods forward to the base screen: cancelNotification ends the
 * track-info lookup, refreshNotification redraws the info view, and updateDescription resets the
 * info scroll. Their names do not match what they call, so judge them by the call.
 */
package com.mivorio.dev666623.app848985;

/**
 * The screen of station 242294 on the shared station screen: its data, its playlist manager, and
 * its own track-info helpers (TrackInfoResultListener, InfoCallbackDialog, FallbackInfoRunnable,
 * UnableToGetInfoRunnable) with the members they call.
 */
public class Radio242294 extends StationActivity {
    @Override
    protected String getStation() {
        return "Radio242294";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Radio242294_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio242294;
    }

    @Override
    protected int[] getTrackArrays() {
        // The order is files, titles, descriptions, types, the same as in the other station files.
        return new int[] {R.array.Radio242294_track_files, R.array.Radio242294_track_titles, R.array.Radio242294_track_descriptions, R.array.Radio242294_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio242294_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio242294_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio242294_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // The manager reads the status with this activity as its Context.
        return Radio242294_PlaylistManager.getStatus(this);
    }

    @Override
    protected MetadataTask2.ResultListener newStatusListener(AudioItem item) {
        // A new helper is created per lookup and bound to the item that was asked about.
        return new TrackInfoResultListener(this, item);
    }

    @Override
    protected InfoCallback newTagsCallback(AudioItem item) {
        return new InfoCallbackDialog(this, item);
    }

    @Override
    protected Runnable newNoTagsRunnable(AudioItem item) {
        return new FallbackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newNoInfoRunnable() {
        return new UnableToGetInfoRunnable(this);
    }

    void cancelNotification() {
        // Only ends the lookup. No notification is touched here.
        this.endTrackInfoLookup();
    }

    void refreshNotification() {
        // Redraws the info view from whatever is already in the trackInfo fields.
        this.fillTrackInfoView();
    }

    void updateDescription() {
        this.resetTrackInfoScroll();
    }
}
