package com.mivorio.dev666623.app848985;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast, using the activity as context.
 */
final class UnableToLoadTrackInfoRunnable implements Runnable {
  final Radio242321 outer;

	UnableToLoadTrackInfoRunnable(final Radio242321 outer )
	{
	  this.outer = outer;
	}

	@Override
	public final void run( )
	{
		// remove "loading track info" dialog, if it's up
		this.outer.removeDialog( 3 );

		// show "unable to get track info" message
		Toast
				.makeText( this.outer,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG )
				.show( );
	}

}
