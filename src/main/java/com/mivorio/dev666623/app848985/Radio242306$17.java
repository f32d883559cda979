package com.mivorio.dev666623.app848985;

final class Radio242306$17 implements Runnable {

	final Radio242306 radio;
    final AudioItem item;

	Radio242306$17(final Radio242306 r, final AudioItem item) {
		radio = r;
        this.item = item;
	}

	@Override
	public final void run() {
		// Sets the same fields as the null-metadata case in Radio242306$16, but the pending item is
		// cleared before the fields are set rather than after.
		radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingTrackInfoItem = null;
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
