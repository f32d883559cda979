/*
 * Shows track info for one audio item from the item alone. It closes dialog 3, ends the lookup,
 * resets the scroll, keeps only the item's title and description, blanks the other fields and
 * opens dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242309$17
    implements Runnable {

    Radio242309$17(Radio242309 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio242309.endTrackInfoLookup(outer);
        Radio242309.resetTrackInfoScroll(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio242309.fillTrackInfoView(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Radio242309 outer;
    private final AudioItem item;
}
