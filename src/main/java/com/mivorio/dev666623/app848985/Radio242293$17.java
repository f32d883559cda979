/*
 * Shows dialog 2 for an AudioItem without looked-up details: it closes dialog 3, clears the
 * pending task and item, fills only the title and description, and leaves the artist, album, year
 * and shoutcast fields empty.
 */
package com.mivorio.dev666623.app848985;

final class Radio242293$17 implements Runnable {
    final Radio242293 radio;
    final AudioItem item;

    Radio242293$17(Radio242293 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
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
