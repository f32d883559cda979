/*
 * Fills the activity's track info with only the item's title and description, blanks the other
 * fields, closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242305$17 implements Runnable {
	private final AudioItem item;
	private final Radio242305 radio;

	Radio242305$17(Radio242305 activity, AudioItem audioItem) {
		this.radio = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		// Here the pending item is cleared before the fields are filled.
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
