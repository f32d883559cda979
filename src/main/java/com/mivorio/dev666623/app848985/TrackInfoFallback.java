/*
 * A Runnable that removes dialog 3 and clears the radio's current task and pending item. It then
 * fills the track-info fields from the item's title and description, blanks the rest, resets the
 * scroll to 0 and shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class TrackInfoFallback implements Runnable {

    final Radio242300 radio;

    final AudioItem item;

    TrackInfoFallback(Radio242300 ctx, AudioItem i) {
        this.radio = ctx;
        this.item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
