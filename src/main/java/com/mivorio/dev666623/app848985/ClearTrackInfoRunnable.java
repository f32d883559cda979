/*
 * Shows the track-info dialog (ID 2) for one AudioItem with no looked-up details: it closes the
 * loading dialog (ID 3) and calls saveTrackInfoState before overwriting any fields. It then takes
 * only the title and description from the item and blanks artist, album, year and shoutcast before
 * refreshing.
 */
package com.mivorio.dev666623.app848985;

final class ClearTrackInfoRunnable implements Runnable {

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	final Radio242303 owner;
	final AudioItem item;
	
	ClearTrackInfoRunnable(Radio242303 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(DIALOG_TRACK_INFO_LOADING);
		Radio242303.dismissLoadingState(owner);
		Radio242303.saveTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		Radio242303.refreshTrackInfo(owner);
		owner.isTrackInfoPage = true;
		owner.showDialog(DIALOG_TRACK_INFO);
	}
}
