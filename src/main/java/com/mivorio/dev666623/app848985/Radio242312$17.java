/*
 * Runnable that shows dialog 2 for an item using only its own title and description, with every
 * fetched field left empty; it also closes dialog 3 and clears the pending task and item.
 */
package com.mivorio.dev666623.app848985;

final class Radio242312$17 implements Runnable {
	
	final Radio242312 radio;
	final AudioItem item;
	
	Radio242312$17(Radio242312 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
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
