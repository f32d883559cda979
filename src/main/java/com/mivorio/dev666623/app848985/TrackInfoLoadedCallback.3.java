package com.mivorio.dev666623.app848985;

	final class TrackInfoLoadedCallback
    implements InfoCallback
{
    final Radio242310 owner;
    final com.mivorio.dev666623.app848985.AudioItem val_item;
    
    TrackInfoLoadedCallback(Radio242310 radio242310, AudioItem audioitem)
    {
        super();
        owner = radio242310;
        val_item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo val_info) {
        Radio242310 ctx = owner;

        // Removing the loading dialog first keeps it from staying above the info dialog.
        ctx.removeDialog(3);         // loading dialog
        owner.clearTrackInfoLoading();
        // All fields are set and the views refreshed before showDialog(2), so the dialog opens
        // with this item's data.
        owner.trackInfoTitle = val_item.title;

        if (val_info != null) {
            owner.trackInfoArtist = val_info.artist;
            owner.trackInfoAlbum = val_info.album;
            owner.trackInfoYear = val_info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val_item.description;
        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;

        owner.prepareTrackInfoDialog();
        ctx.showDialog(2);           // track info dialog
    }
}
