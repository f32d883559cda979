/*
 * Takes the track-info result for one item and copies it into radio's track-info fields, with
 * empty strings when the result is null. It then closes dialog 3, clears the pending task and
 * track, and shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class TrackInfoCallbackImpl implements com.mivorio.dev666623.app848985.InfoCallback {
	final com.mivorio.dev666623.app848985.Radio242291 radio;

	final com.mivorio.dev666623.app848985.AudioItem item;

	TrackInfoCallbackImpl(final com.mivorio.dev666623.app848985.Radio242291 radio,
			final com.mivorio.dev666623.app848985.AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final com.mivorio.dev666623.app848985.TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.trackInfoTask = null;

		radio.trackInfoTitle = item.title;

		// A null result still opens the dialog; artist, album and year are blanked so that values
		// from an earlier track do not carry over.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;

		radio.pendingTrack = null;

		radio.showDialog(2);
	}
}
