package com.mivorio.dev666623.app848985;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio242297 radio;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Radio242297 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Here pendingTrack is cleared before the fields are filled, and artist, album and year
	 * are always cleared.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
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
