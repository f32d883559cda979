/*
 * Receives the result of a track-info lookup for one audio item and shows it on the outer screen.
 * It closes dialog 3, ends the lookup and fills the track-info fields from the item and the
 * result, using empty strings when the result is null. It then marks track info as showing and
 * opens dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242309$16
    implements InfoCallback {

    Radio242309$16(Radio242309 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Radio242309.endTrackInfoLookup(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio242309.fillTrackInfoView(outer);
        outer.showingTrackInfo = true;
        Radio242309.resetTrackInfoScroll(outer);
        outer.showDialog(2);
    }

    private final Radio242309 outer;
    private final AudioItem item;
}
