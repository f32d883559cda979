package com.mivorio.dev666623.app848985;

/**
 * Used when track info is unavailable. It shows the item's title and description with blank
 * artist, album, year and shoutcast fields.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Radio242318 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio242318 aThis, AudioItem item_) {
        radio = aThis;
        item = item_;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio242318.clearTrackInfo(radio);
        // Here the view is refreshed before the fields are set.
        Radio242318.refreshTrackInfoView(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio242318.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
