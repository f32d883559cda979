/*
 * Fills the track-info fields of a Radio242315 from an AudioItem and an optional TrackInfo, then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242315InfoCallback implements InfoCallback {

	final Radio242315	outer;
	final AudioItem				item;

	Radio242315InfoCallback(final Radio242315 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		this.outer.removeDialog(3);
		Radio242315.hideTrackInfoProgress(outer);
		outer.trackInfoTitle = item.title;
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			// With no TrackInfo these fields are blanked so values from an earlier track do not
			// remain.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio242315.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Radio242315.resetTrackInfoFields(outer);
		outer.showDialog(2);
	}
}
