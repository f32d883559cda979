/*
 * Opens the track info display without a lookup: it closes dialog 3, clears the pending task and
 * track, shows the audio item's title and description with the other fields empty, and shows
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev666623.app848985;

final class Radio242319$17 implements Runnable {

    final Radio242319 outer;
    final AudioItem audioItem;

    Radio242319$17(Radio242319 radio, AudioItem item) {
        outer = radio;
        audioItem = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingTrack = null;

        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription =  audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
