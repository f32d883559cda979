package com.mivorio.dev666623.app848985;

/**
 * Shows only the item's title and description, with the other fields blank.
 */
final class Radio242305$17 implements Runnable {
	private final AudioItem val$item;
	private final Radio242305 radio;

	Radio242305$17(Radio242305 activity, AudioItem audioItem) {
		this.radio = activity;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio242305.clearTrackInfo(this.radio);
		// Here the dialog is prepared before the fields are filled.
		Radio242305.prepareTrackInfoDialog(this.radio);
		this.radio.trackInfoTitle = this.val$item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.val$item.description;
		Radio242305.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
