/*
 * Supplies StationActivity with this station's key, title, row layout, track arrays and
 * Radio242303_PlaylistManager's playlist and status. Each lookup gets new helper objects bound to
 * this activity. Two of those helpers are nested here. TrackInfoErrorRunnable closes the loading
 * dialog and reports failure in a toast. TrackResultListener sends a result through the static
 * showTrackInfo bridge, and on an error it may store the URL in lastBadUrl. The other static
 * bridges give the helpers access to the base screen's lookup, redraw and scroll methods.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

/**
 * The screen of station 242303 on the shared station screen: its data, its playlist manager, and
 * its own track-info helpers (TrackResultListener, TrackInfoLoadListener, ClearTrackInfoRunnable,
 * TrackInfoErrorRunnable) with the members they call.
 */
public class Radio242303 extends StationActivity {
    boolean isTrackInfoPage;

    @Override
    protected String getStation() {
        return "Radio242303";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Radio242303_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio242303;
    }

    @Override
    protected int[] getTrackArrays() {
        return new int[] {R.array.Radio242303_track_files, R.array.Radio242303_track_titles, R.array.Radio242303_track_descriptions, R.array.Radio242303_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio242303_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio242303_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio242303_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // The manager reads the status with this activity as its Context.
        return Radio242303_PlaylistManager.getStatus(this);
    }

    @Override
    protected MetadataTask2.ResultListener newStatusListener(AudioItem item) {
        return new TrackResultListener(this, item);
    }

    @Override
    protected InfoCallback newTagsCallback(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    protected Runnable newNoTagsRunnable(AudioItem item) {
        return new ClearTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newNoInfoRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    static void showTrackInfo(Radio242303 owner, AudioItem item, StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    static void dismissLoadingState(Radio242303 owner) {
        owner.endTrackInfoLookup();
    }

    static void refreshTrackInfo(Radio242303 owner) {
        owner.fillTrackInfoView();
    }

    static void saveTrackInfoState(Radio242303 owner) {
        owner.resetTrackInfoScroll();
    }

    /**
     * Closes the loading dialog and shows a long toast. No track dialog opens.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

    	/**
    	 * This id must match the id used when the loading dialog was shown, or removeDialog
    	 * removes nothing.
    	 */
    	private static final int DIALOG_TRACK_INFO_LOADING = 3;

    	final Radio242303 owner;

    	/**
    	 * Keeps the activity so run can remove its dialog and use it as the Context for the toast.
    	 */
    	TrackInfoErrorRunnable(Radio242303 owner) {
    		this.owner = owner;
    	}

    	@Override
    	public final void run() {
    		// The dialog is removed before the toast, so the loading dialog is gone while the
    		// message shows.
    		owner.removeDialog(DIALOG_TRACK_INFO_LOADING);
            // LENGTH_LONG keeps the message on screen for Android's longer standard duration.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    }

    /**
     * Forwards stream-info results for one item to its owner. Errors show nothing to the user.
     */
    static final class TrackResultListener implements MetadataTask2.ResultListener {

    	/**
    	 * Each listener is tied to one item, so a late result is shown for the item that was asked
    	 * about.
    	 */
    	final Radio242303 owner;
    	final AudioItem item;

    	TrackResultListener(Radio242303 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onResult(final StreamInfo streamInfo) {
    		// Goes through the static bridge because showTrackInfo is an instance method of the
    		// activity.
    		Radio242303.showTrackInfo(owner, item, streamInfo);
    	}

             @Override
             public final void onError(final String url, int code) {
                    // Only the -3 and -1 codes keep the URL.
                    switch (code) {
                    // The two case labels fall through to a shared body. For example, code -1 with
                    // url "x" sets lastBadUrl to "x".
                    case -3:
                    case -1:
                            // Other codes leave lastBadUrl as it was.
                            owner.lastBadUrl = url;
                            // Without this break, any later case label added below would run too.
                            break;
                    }
            }

    }
}
