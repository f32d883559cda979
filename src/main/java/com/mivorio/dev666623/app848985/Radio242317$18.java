/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

	final class Radio242317$18
		implements Runnable
	{
		final Radio242317 radio;
		
		@Override
		public final void run() 
		{
            radio.removeDialog(3);
            Toast.makeText(radio, 
                           R.string.unable_to_get_track_info, 
                           Toast.LENGTH_LONG).show();
		}
	 
	Radio242317$18(Radio242317 radio) 
	{
		super();
		this.radio = radio;
	}
}
