/*
 * Receives a track-info lookup for one AudioItem on the owning Radio242303, closes the loading
 * dialog (ID 3) and shows the track-info dialog (ID 2). The item supplies the title and
 * description, and the lookup supplies artist, album and year. A null result leaves those three
 * empty, and the shoutcast text is always cleared. Unlike ClearTrackInfoRunnable, this calls
 * saveTrackInfoState after the fields are filled and the info is refreshed.
 */
package com.mivorio.dev666623.app848985;

final class TrackInfoLoadListener implements InfoCallback {

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	final Radio242303 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio242303 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(DIALOG_TRACK_INFO_LOADING);
		Radio242303.dismissLoadingState(owner);
			owner.trackInfoTitle = item.title;
	        if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
	        	owner.trackInfoYear = trackInfo.year;
	        } else {
	        	owner.trackInfoArtist = "";
	        	owner.trackInfoAlbum = "";
	        	owner.trackInfoYear = "";
	        }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
			Radio242303.refreshTrackInfo(owner);
			owner.isTrackInfoPage = true;
			Radio242303.saveTrackInfoState(owner);
			owner.showDialog(DIALOG_TRACK_INFO);
	}

}
