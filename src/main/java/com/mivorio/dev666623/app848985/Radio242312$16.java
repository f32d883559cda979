/*
 * Callback that takes fetched track metadata for an item and fills the activity's track-info
 * fields before showing them, closing dialog 3 and clearing the pending task and item first. A
 * null TrackInfo leaves artist, album and year empty, while title and description still come from
 * the item.
 */
package com.mivorio.dev666623.app848985;

final class Radio242312$16 implements InfoCallback {
	
	final Radio242312 radio;
	final AudioItem item;
	
	Radio242312$16(Radio242312 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Fields are filled and the scroll position reset before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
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
