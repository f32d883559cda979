/*
 * Receives a track-info lookup result and fills the owner's track-info fields with the item's
 * title and description and the info's artist, album and year, or blanks when info is null. It
 * then clears the task and pending item, dismisses dialog 3 and shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class TrackInfoReceiver implements InfoCallback {
    final Radio242292 owner;
    final AudioItem item;

    TrackInfoReceiver(Radio242292 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
