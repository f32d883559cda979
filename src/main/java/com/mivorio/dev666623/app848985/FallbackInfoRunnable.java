/*
 * Fills Radio242294's track-info fields from the item's title and description alone, blanking
 * artist, album, year and shoutcast, after closing dialog 3 and the notification, then refreshes
 * the notification and shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class FallbackInfoRunnable implements Runnable {

	final Radio242294 radio;

	final AudioItem item;

	FallbackInfoRunnable(Radio242294 radio_, AudioItem item_) {
		radio = radio_;
		item = item_;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.cancelNotification();
		this.radio.updateDescription();
		this.radio.trackInfoTitle = item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		this.radio.refreshNotification();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

}
