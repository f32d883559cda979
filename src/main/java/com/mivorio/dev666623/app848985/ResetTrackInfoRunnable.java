package com.mivorio.dev666623.app848985;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class ResetTrackInfoRunnable implements Runnable {
  final Radio242321 outer;
	final AudioItem item;

	ResetTrackInfoRunnable( final Radio242321 outer, final AudioItem item )
	{
    this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run( )
	{
		// remove "loading track info" dialog, if it's up
		this.outer.removeDialog( 3 );

		// clear all info views
		this.outer.trackInfoTask = null;

		// reset the track info state
		this.outer.trackInfoItem = null;

		// if we have no track info, just display the title and description
    this.outer.trackInfoTitle = this.item.title;
    // The other fields are blanked so nothing from a previous track remains.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;

		// show the track info dialog
		this.outer.showDialog( 2 );
	}
}
