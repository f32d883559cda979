/*
 * Takes a track-info result for one AudioItem: closes dialog 3, clears the metadata task, fills
 * the activity's track-info fields from the item and the metadata, resets scrolling to the top,
 * then opens dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242306$16 implements InfoCallback {

	final Radio242306 radio;
    final AudioItem item;

	Radio242306$16(final Radio242306 r, final AudioItem item) {
		radio = r;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo metadata) {
		radio.removeDialog(3);
        radio.metadataTask = null;
		if (metadata != null) {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}

}
