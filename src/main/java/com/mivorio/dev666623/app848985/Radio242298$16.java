/*
 * Callback for a track-info lookup on an AudioItem. It closes dialog 3 and clears the pending
 * task, then fills the activity's track-info fields from the result, or blanks them when the
 * result is null. It then shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242298$16 implements InfoCallback {

	final Radio242298 radio;
	final AudioItem item;
	
	Radio242298$16(Radio242298 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingAudioItem = null;
		radio.showDialog(2);
	}
}
