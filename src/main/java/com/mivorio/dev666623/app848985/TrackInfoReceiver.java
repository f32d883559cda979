package com.mivorio.dev666623.app848985;

final class TrackInfoReceiver implements InfoCallback {
    final Radio242292 owner;
    final AudioItem item;

    TrackInfoReceiver(Radio242292 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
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
        owner.searchForAlbumArt();
        owner.showingTrackInfo = true;
        owner.getTrackIcon();
        owner.showDialog(2);
    }
}
