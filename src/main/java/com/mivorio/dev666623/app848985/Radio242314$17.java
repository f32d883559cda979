/*
 * Runnable with the same effect as the null-info path of the track-info callback. It closes dialog
 * 3, clears the info task and pending item, and opens dialog 2 for this item.
 */
package com.mivorio.dev666623.app848985;

final class Radio242314$17 implements Runnable {
    final Radio242314 owner;
    final AudioItem item;

    Radio242314$17(Radio242314 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description, with every other track field blanked.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll value is reset so an earlier item's scroll offset does not carry over.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
