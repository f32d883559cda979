/*
 * Handles a finished track info lookup: removes dialog 3, clears the task and pending track, fills
 * the radio's track info fields from the item and result, then shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242311$16 implements InfoCallback {

	final Radio242311 radio;
	final AudioItem item;
	
	Radio242311$16(Radio242311 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		
		// A null result sets artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (trackInfo != null) {
	        radio.trackInfoArtist = trackInfo.artist;
	        radio.trackInfoAlbum = trackInfo.album;
	        radio.trackInfoYear = trackInfo.year;
		} else {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
		}
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.trackInfoScrollY = 0;
        
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
