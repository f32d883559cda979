/*
 * Shows the track-info dialog with only the item's title and description. It closes dialog 3 and
 * ends the lookup first, then clears artist, album, year and the shoutcast field before filling
 * the view.
 */
package com.mivorio.dev666623.app848985;

//@formatter:off
final class Radio242304$17 implements Runnable {
//@formatter:on
	final Radio242304 radio;
	final AudioItem item;

	Radio242304$17 (final Radio242304 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override public final void run () {
		radio.removeDialog(3);
		Radio242304.endTrackInfoLookup(radio);
		Radio242304.resetTrackInfoScroll(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio242304.fillTrackInfoView(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
