/*
 * Receives a TrackInfo result for an item and copies it into Radio242294's track-info fields,
 * taking title and description from the item and artist, album and year from the result, then
 * refreshes the notification and description and shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class InfoCallbackDialog implements InfoCallback {

	final Radio242294 radio;

	final AudioItem item;

	InfoCallbackDialog(Radio242294 radio_, AudioItem item_) {
		radio = radio_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.cancelNotification();
		this.radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (result != null) {
			this.radio.trackInfoArtist = result.artist;
			this.radio.trackInfoAlbum = result.album;
			this.radio.trackInfoYear = result.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		this.radio.refreshNotification();
		this.radio.showingTrackInfo = true;
		this.radio.updateDescription();
		this.radio.showDialog(2);
	}

}
