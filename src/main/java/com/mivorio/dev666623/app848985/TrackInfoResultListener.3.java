package com.mivorio.dev666623.app848985;

/**
 * Passes stream info for one item to the activity. On errors, only codes -3 and -1 record the URL
 * in lastBadUrl.
 */
final class TrackInfoResultListener implements StreamInfoFetcher.ResultListener
{
  final Radio242321 outer;
	final AudioItem item;

	TrackInfoResultListener( final Radio242321 outer,
			                     final AudioItem item )
	{
	  this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo( final StreamInfo streamInfo )
	{
		this.outer.showTrackInfo( this.item, streamInfo );
	}

	@Override
	public final void onError( final String url, final int errorCode )
	{
		switch( errorCode )
		{
		case -3:
		// Any other code is ignored.
		case -1:
			this.outer.lastBadUrl = url;
		}
	}

}
