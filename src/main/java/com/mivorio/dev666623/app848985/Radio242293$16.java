package com.mivorio.dev666623.app848985;

/**
 * Fills the track info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class Radio242293$16 implements InfoCallback {
    final /* synthetic */ Radio242293 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio242293$16(Radio242293 radio242293, AudioItem audioItem) {
        this.this$0 = radio242293;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo currentTrackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are set to empty strings rather than keeping
        // earlier values.
        if (currentTrackInfo != null) {
            this.this$0.trackInfoArtist = currentTrackInfo.artist;
            this.this$0.trackInfoAlbum = currentTrackInfo.album;
            this.this$0.trackInfoYear = currentTrackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // The shoutcast field is always cleared here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
