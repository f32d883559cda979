/*
 * Copies a finished track-info lookup for one item into the owner's fields, clears its task and
 * pending item, then opens dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242296$16 implements InfoCallback {
	final Radio242296 owner;
	final AudioItem item;

	Radio242296$16(Radio242296 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
