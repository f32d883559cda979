/*
 * Fills the owner's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, clears the current task and pending item, dismisses dialog 3 and shows dialog 2
 * scrolled to the top.
 */
package com.mivorio.dev666623.app848985;

final class NoTrackInfoRunnable implements Runnable {
    final Radio242292 owner;
    final AudioItem item;

    NoTrackInfoRunnable(Radio242292 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
