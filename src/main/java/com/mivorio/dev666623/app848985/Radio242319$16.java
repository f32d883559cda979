/*
 * Handles a track info result: closes dialog 3, clears the pending task and track, and fills the
 * outer Radio242319 object's track info fields from the audio item and, when present, from the
 * result. It then shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev666623.app848985;

final class Radio242319$16 implements InfoCallback {

    final Radio242319 outer;
    final AudioItem audioItem;

    Radio242319$16(Radio242319 radio, AudioItem item) {
        outer = radio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;

        outer.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription =  audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrack = null;
        outer.showDialog(2);
    }
}
