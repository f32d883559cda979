package com.mivorio.dev666623.app848985;

final class TrackInfoLoadedCallback implements InfoCallback {
	final Radio242308 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Radio242308 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Closes dialog 3 and fills the track fields. A null info blanks artist, album and year so
	 * values from the previous track do not remain.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		Radio242308.resetTrackInfo(radio);
		radio.trackTitle = item.title;
		if(info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio242308.updateTrackInfoViews(radio);
		// The showing flag is set before the layout is refreshed and dialog 2 is opened.
		radio.trackInfoShowing = true;
		Radio242308.refreshTrackInfoLayout(radio);
		radio.showDialog(2);
	}

}
