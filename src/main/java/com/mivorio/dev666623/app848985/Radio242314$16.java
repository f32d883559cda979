/*
 * Handles the result of a track-info lookup for one item. It closes dialog 3 and clears the
 * owner's info task and pending item. It then copies the item's title and description, plus any
 * artist, album and year, into the owner and opens dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242314$16 implements InfoCallback {
    final Radio242314 owner;
    final AudioItem item;

    Radio242314$16(Radio242314 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are set to empty strings
        // so values from an earlier item are not shown.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        // All fields and showingTrackInfo are set before showDialog, so onPrepareDialog sees the
        // new values.
        this.owner.showDialog(2);
    }
}
