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
		// Dialog 3 is removed before dialog 2 is shown at the end.
		radio.removeDialog(3);
        Radio242306.access$5200(radio);
		// Title and description always come from the AudioItem; artist, album and year are blanked
		// when no metadata arrived.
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
        Radio242306.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio242306.access$5400(radio);
		radio.showDialog(2);
	}

}
