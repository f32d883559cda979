package com.mivorio.dev666623.app848985;

final class TrackInfoLoadedCallback implements InfoCallback {

	final Radio242313 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(final Radio242313 value, final AudioItem audioItem) {
		radio = value;
		item = audioItem;
	}
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked rather than keeping the previous
		// values.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.hideTrackInfoViews();
		radio.showDialog(2);
	}
}
