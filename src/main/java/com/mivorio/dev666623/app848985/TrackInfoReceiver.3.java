package com.mivorio.dev666623.app848985;

/**
 * Fills radio's track fields for item and shows dialog 2. If the lookup returns null, artist,
 * album and year are left empty.
 */
final class TrackInfoReceiver implements InfoCallback {

    final Radio242300 radio;

    final AudioItem item;

    TrackInfoReceiver(Radio242300 ctx, AudioItem i) {
        this.radio = ctx;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        radio.removeDialog(3);
        // Clearing first keeps values from a previous track from surviving. mergeTrackInfo must
        // run after the fields are set.
        radio.clearTrackInfo();
        radio.trackTitle = item.title;
        if (ti != null) {
            radio.trackArtist = ti.artist;
            radio.trackAlbum = ti.album;
            radio.trackYear = ti.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.mergeTrackInfo();
        radio.showingTrackInfo = true;
        radio.clearShoutCast();
        radio.showDialog(2);
    }
}
