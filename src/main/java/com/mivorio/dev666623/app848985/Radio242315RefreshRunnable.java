/*
 * Shows dialog 2 with only the item's title and description, blanking the other fields; unlike
 * Radio242315InfoCallback it calls resetTrackInfoFields before the fields are filled.
 */
package com.mivorio.dev666623.app848985;

final class Radio242315RefreshRunnable implements Runnable {

	final Radio242315	outer;
	final AudioItem				item;

	Radio242315RefreshRunnable(final Radio242315 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio242315.hideTrackInfoProgress(outer);
		Radio242315.resetTrackInfoFields(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio242315.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
