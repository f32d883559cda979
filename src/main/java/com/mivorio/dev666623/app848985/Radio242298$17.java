/*
 * Fallback that closes dialog 3, clears the pending lookup and shows dialog 2 with only the item's
 * title and description. The artist, album, year and shoutcast fields are left blank.
 */
package com.mivorio.dev666623.app848985;

final class Radio242298$17 implements Runnable {

	final Radio242298 radio;
	final AudioItem item;
	
	Radio242298$17(Radio242298 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingAudioItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
