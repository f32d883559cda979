package com.mivorio.dev666623.app848985;

final class TrackInfoCallbackImpl implements InfoCallback
{
	private final Radio242322 radio;

	private final AudioItem item;

	TrackInfoCallbackImpl(Radio242322 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Removes dialog 3 and stops the pending request before showing dialog 2, so the two never
        // overlap.
        radio.removeDialog(3);

        radio.cancelTrackInfoRequest();

        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Fields are refreshed before showDialog so the dialog opens with the new values.
        radio.refreshTrackInfo();

        radio.showingTrackInfo = true;
        radio.stopProgressUpdates();
        radio.showDialog(2);
    }
}
