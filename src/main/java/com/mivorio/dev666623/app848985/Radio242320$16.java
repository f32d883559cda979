/*
 * Fills the outer activity's track-info fields from a fetched TrackInfo, or with blanks when it is
 * null, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242320$16 implements InfoCallback {
    final Radio242320 outer;
    final AudioItem item;

    Radio242320$16(Radio242320 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if(info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Cleared only after all fields are set, just before the dialog appears.
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
