/*
 * Fills radio's track-info fields from the item alone, with artist, album, year and shoutcast
 * empty. It then closes dialog 3, clears the pending task and track, and shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class TrackInfoFallbackRunnable implements java.lang.Runnable {
	final com.mivorio.dev666623.app848985.Radio242291 radio;

	final com.mivorio.dev666623.app848985.AudioItem item;

	TrackInfoFallbackRunnable(final com.mivorio.dev666623.app848985.Radio242291 radio,
			final com.mivorio.dev666623.app848985.AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.trackInfoTask = null;

		radio.pendingTrack = null;

		// These are the same values TrackInfoCallbackImpl sets when its result is null, so both
		// paths show the same dialog contents.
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
