package com.mivorio.dev666623.app848985;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio242308 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Radio242308 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Same as the loaded callback but without looked-up info: only title and description come from
	 * the item.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio242308.resetTrackInfo(radio);
		Radio242308.refreshTrackInfoLayout(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio242308.updateTrackInfoViews(radio);
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
	
}
