package com.mivorio.dev666623.app848985;

/**
 * Fills the track info fields for one item from loaded info, then shows dialog 2.
 */
final class TrackInfoLoadedCallback implements InfoCallback {
  final Radio242321 outer;
	final AudioItem item;

	TrackInfoLoadedCallback( final Radio242321 outer,
			                     final AudioItem item)
	{
    this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded( final TrackInfo info )
	{
		this.outer.removeDialog( 3 );
		this.outer.clearTrackInfoViews( );

    // Title and description always come from the item. Artist, album and year become empty strings
    // when info is null.
    this.outer.trackInfoTitle = this.item.title;
		if( info != null )
		{
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
		}
		else
		{
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
		}

    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews( );
		this.outer.showingTrackInfo = true;
		// Here the reset runs after the fields are set and showingTrackInfo is true.
		this.outer.resetTrackInfoState( );

		this.outer.showDialog( 2 );
	}

}
