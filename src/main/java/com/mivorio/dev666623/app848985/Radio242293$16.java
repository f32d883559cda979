/*
 * Receives track details for one AudioItem, closes dialog 3, copies the title, description and any
 * artist, album and year into Radio242293 fields, then shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242293$16 implements InfoCallback {
    final Radio242293 radio;
    final AudioItem item;

    Radio242293$16(Radio242293 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo currentTrackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked rather than
        // kept from a previous track.
        if (currentTrackInfo != null) {
            this.radio.trackInfoArtist = currentTrackInfo.artist;
            this.radio.trackInfoAlbum = currentTrackInfo.album;
            this.radio.trackInfoYear = currentTrackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll position is reset and the pending item cleared before showDialog(2), so the
        // dialog reads fresh values.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(2);
    }
}
