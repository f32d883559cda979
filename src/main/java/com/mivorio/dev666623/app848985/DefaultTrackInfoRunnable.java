/*
 * Fills the radio's track info fields from the audio item alone and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev666623.app848985;

/**
 * Same result as a null track info in TrackInfoLoadedCallback.
 */
final class DefaultTrackInfoRunnable implements Runnable {

	final Radio242313 radio;
	final AudioItem item;

	DefaultTrackInfoRunnable(final Radio242313 value, final AudioItem audioItem) {
		radio = value;
		item = audioItem;
	}
	@Override
	public void run() {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// Fields the item cannot supply are set to empty strings, not null.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll offset restarts at zero so the new text opens at its top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
