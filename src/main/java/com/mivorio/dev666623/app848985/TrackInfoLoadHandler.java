/*
 * Fills Radio242318's track-info fields from a TrackInfo result and the AudioItem, then switches
 * the display from dialog 3 to dialog 2. A null result blanks artist, album and year, while the
 * title and description always come from the item.
 */
package com.mivorio.dev666623.app848985;

final class TrackInfoLoadHandler implements InfoCallback {

    final Radio242318 radio;
    final AudioItem item;

    TrackInfoLoadHandler(Radio242318 aThis, AudioItem item_) {
        radio = aThis;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Fields are cleared and refilled before the views update and dialog 2 opens.
        radio.removeDialog(3);
        Radio242318.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo!=null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio242318.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio242318.refreshTrackInfoView(radio);
        radio.showDialog(2);
    }
}
