/*
 * Opens the track-info dialog for one item with its title and description only: the artist, album,
 * year and shoutcast fields are blanked, dialog 3 is removed, and dialog 2 is shown.
 */
package com.mivorio.dev666623.app848985;

final class Radio242323$17 implements Runnable {
    final AudioItem item;
    final Radio242323 radio;

    Radio242323$17(final Radio242323 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
