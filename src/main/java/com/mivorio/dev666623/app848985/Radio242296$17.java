/*
 * Opens dialog 2 for one item showing only its title and description, with the other track-info
 * fields empty, after closing dialog 3 and clearing the owner's task and pending item.
 */
package com.mivorio.dev666623.app848985;

final class Radio242296$17 implements Runnable {
	final Radio242296 owner;
	final AudioItem item;

	Radio242296$17(Radio242296 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
