/*
 * Takes the result of a track info lookup: it closes dialog 3, clears the pending task, fills the
 * activity's track info fields and then shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242305$16 implements InfoCallback {
	private final AudioItem item;
	private final Radio242305 radio;

	Radio242305$16(Radio242305 activity, AudioItem audioItem) {
		this.radio = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so values from a previous track are not
		// shown.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// The scroll position and the showing flag are set before the dialog is shown.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoItem = null;
		this.radio.showDialog(2);
	}
}
