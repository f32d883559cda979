package com.mivorio.dev666623.app848985;

final class Radio242320$17 implements Runnable {
    final Radio242320 outer;
    final AudioItem item;

    Radio242320$17(Radio242320 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    /**
     * Shows the same info dialog without fetched track details. Unlike Radio242320$16, access$5400
     * runs here before the fields are filled.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio242320.access$5200(outer);
        Radio242320.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio242320.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
