package com.mivorio.dev666623.app848985;

final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	
	private final Radio242322 radio;

	ShowTrackInfoRunnable(Radio242322 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same display path as TrackInfoCallbackImpl, but without a lookup. Artist, album and year
        // are blanked so values from an earlier track are not shown.
        radio.removeDialog(3);

        radio.cancelTrackInfoRequest();
        radio.stopProgressUpdates();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfo();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
