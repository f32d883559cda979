package com.mivorio.dev666623.app848985;

/**
 * Shows track info with only the item's title and description; artist, album, year and shoutcast
 * are left empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio242299 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio242299 radio0, AudioItem item0) {
        this.radio = radio0;
        this.item = item0;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio242299.clearTrackInfoState(this.radio);
        // Unlike TrackInfoReceiver, this runs before the new field values are set.
        Radio242299.refreshTrackInfoPanel(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio242299.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
