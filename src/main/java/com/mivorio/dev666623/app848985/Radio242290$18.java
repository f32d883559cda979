/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

// new Runnable()
final class Radio242290$18
	implements Runnable
{
	final Radio242290 radio;

	Radio242290$18(Radio242290 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
