/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3 and clearing
 * the task and pending track; artist, album, year and the shoutcast field are blanked.
 */
package com.mivorio.dev666623.app848985;

final class Radio242311$17 implements Runnable {

	final Radio242311 radio;
	final AudioItem item;
	
	Radio242311$17(Radio242311 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
        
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
