package com.mivorio.dev666623.app848985;

final class Radio242320$17 implements Runnable {
    final Radio242320 outer;
    final AudioItem item;

    Radio242320$17(Radio242320 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    /**
     * Shows the same info dialog without fetched track details. Unlike Radio242320$16,
     * pendingTrackInfoItem is cleared here before the fields are filled.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
