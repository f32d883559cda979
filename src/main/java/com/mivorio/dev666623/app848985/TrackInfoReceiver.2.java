package com.mivorio.dev666623.app848985;

/**
 * Fills the track info fields from the lookup result and then shows dialog 2. A null result gives
 * empty artist, album and year.
 */
final class TrackInfoReceiver implements TrackInfoOnTrackInfo {
    final Radio242299 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio242299 radio0, AudioItem item0) {
        this.radio = radio0;
        this.item = item0;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.radio.removeDialog(3);
        Radio242299.clearTrackInfoState(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // Every field and the showingTrackInfo flag are set before showDialog(2) is called.
        if (trackInfo2 != null) {
            this.radio.trackInfoArtist = trackInfo2.artist;
            this.radio.trackInfoAlbum = trackInfo2.album;
            this.radio.trackInfoYear = trackInfo2.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio242299.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio242299.refreshTrackInfoPanel(this.radio);
        this.radio.showDialog(2);
    }
}
