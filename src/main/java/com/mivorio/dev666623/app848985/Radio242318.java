/*
 * Gives StationActivity what is particular to station 242318: its name, title, row layout, four
 * track arrays, and the static calls of Radio242318_PlaylistManager that hold its playlist and
 * status. The four factory hooks create the helpers for each track-info outcome, and the static
 * methods pass their calls on to the screen. Both nested runnables are posted to the screen's main
 * handler. They close the progress dialog 3 first, then either toast a failure or fill the track
 * info fields from the item alone and open dialog 2.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

/**
 * The screen of station 242318 on the shared station screen: its data, its playlist manager, and
 * its own track-info helpers (MetadataResultHandler, TrackInfoLoadHandler,
 * TrackInfoFallbackRunnable, TrackInfoErrorRunnable) with the members they call.
 */
public class Radio242318 extends StationActivity {
    @Override
    protected String getStation() {
        return "Radio242318";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Radio242318_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_radio242318;
    }

    @Override
    protected int[] getTrackArrays() {
        return new int[] {R.array.Radio242318_track_files, R.array.Radio242318_track_titles, R.array.Radio242318_track_descriptions, R.array.Radio242318_track_types};
    }

    @Override
    protected Class<?> getManagerClass() {
        return Radio242318_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio242318_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio242318_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Radio242318_PlaylistManager.getStatus(this);
    }

    @Override
    protected MetadataTask2.ResultListener newStatusListener(AudioItem item) {
        return new MetadataResultHandler(this, item);
    }

    @Override
    protected InfoCallback newTagsCallback(AudioItem item) {
        return new TrackInfoLoadHandler(this, item);
    }

    @Override
    protected Runnable newNoTagsRunnable(AudioItem item) {
        return new TrackInfoFallbackRunnable(this, item);
    }

    @Override
    protected Runnable newNoInfoRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    static void showTrackInfo(Radio242318 radio, AudioItem item, StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * It ends the lookup through endTrackInfoLookup, which drops pendingTask and pendingItem so
     * that a later cancel of dialog 3 finds nothing to stop.
     */
    static void clearTrackInfo(Radio242318 radio) {
        radio.endTrackInfoLookup();
    }

    static void updateTrackInfoViews(Radio242318 radio) {
        radio.fillTrackInfoView();
    }

    /**
     * It only puts trackInfoScrollY back to 0, so the next fill of dialog 2 starts at the top.
     */
    static void refreshTrackInfoView(Radio242318 radio) {
        radio.resetTrackInfoScroll();
    }

    /**
     * Removes dialog 3 and shows a toast. No track info dialog is opened.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Radio242318 radio;

        TrackInfoErrorRunnable(Radio242318 aThis) {
            radio = aThis;
        }

        @Override
        public final void run() {
            // Dialog 3 is the progress dialog of the lookup. Removing it rather than dismissing it
            // means the next track info request builds a fresh one.
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used when track info is unavailable. It shows the item's title and description with blank
     * artist, album, year and shoutcast fields.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {

        final Radio242318 radio;
        final AudioItem item;

        TrackInfoFallbackRunnable(Radio242318 aThis, AudioItem item_) {
            radio = aThis;
            item = item_;
        }

        @Override
        public final void run() {
            // The steps run in order: close the progress dialog, drop the pending lookup, reset
            // the scroll, set every field, fill the view if it exists, then mark the dialog as
            // showing.
            radio.removeDialog(3);
            Radio242318.clearTrackInfo(radio);
            // Here the view is refreshed before the fields are set.
            Radio242318.refreshTrackInfoView(radio);
            // Only the title and description come from the item; the four cleared fields make
            // fillTrackInfoView hide their headings, lines and texts.
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio242318.updateTrackInfoViews(radio);
            // The flag is set before the dialog opens, so a recreation of the screen saves it as
            // true; OK or cancel on dialog 2 clears it again.
            radio.showingTrackInfo = true;
            // Opening dialog 2 calls onPrepareDialog, which fills the view once more from the
            // fields just set.
            radio.showDialog(2);
        }
    }
}
