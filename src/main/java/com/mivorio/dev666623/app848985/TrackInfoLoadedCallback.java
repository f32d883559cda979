/*
 * Fills the radio's track-info fields from the audio item and, when present, the looked-up artist,
 * album and year, clearing the pending task and track before replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class TrackInfoLoadedCallback implements InfoCallback {
	final Radio242297 radio;
	private final AudioItem item;
	
	TrackInfoLoadedCallback(Radio242297 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		
		
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		radio.showDialog(2);
	}

}
