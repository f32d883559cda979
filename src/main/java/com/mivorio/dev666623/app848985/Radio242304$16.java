/*
 * Handles the answer to a track-info lookup. It closes dialog 3, ends the lookup, fills the
 * radio's track-info fields and shows dialog 2. Artist, album and year come from the result, or
 * are empty strings when the result is null.
 */
package com.mivorio.dev666623.app848985;

//@formatter:off
final class Radio242304$16 implements InfoCallback {
//@formatter:on
	final Radio242304 radio;
	final AudioItem item;

	Radio242304$16 (final Radio242304 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio242304.endTrackInfoLookup(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Title and description always come from the AudioItem, whatever the lookup returned.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio242304.fillTrackInfoView(radio);
		radio.showingTrackInfo = true;
		Radio242304.resetTrackInfoScroll(radio);
		radio.showDialog(2);
	}
}
