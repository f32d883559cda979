package com.mivorio.dev666623.app848985;

/**
 * Shows only the item's own title and description. Every other field is blanked so nothing from a
 * previous track remains.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio242310 owner;
    final com.mivorio.dev666623.app848985.AudioItem item;
    
    ShowTrackInfoRunnable(Radio242310 radio242310, AudioItem audioitem)
    {
        super();
        this.owner = radio242310;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        Radio242310 ctx = owner;

        ctx.removeDialog(3);                 // loading dialog
        owner.clearTrackInfoLoading();

        // Unlike TrackInfoLoadedCallback, this prepares the dialog before the fields are assigned.
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        ctx.showDialog(2);                   // track info dialog
    }
}
