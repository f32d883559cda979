package com.mivorio.dev666623.app848985;

/**
 * Same display as the info callback but with no track info. Title and description come from the
 * item, and every other field is blank.
 */
final class Radio242293$17 implements Runnable {
    final /* synthetic */ Radio242293 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio242293$17(Radio242293 radio242293, AudioItem audioItem) {
        this.this$0 = radio242293;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
