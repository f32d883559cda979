/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

//@formatter:off
final class Radio242304$18 implements Runnable {
//@formatter:on
	final Radio242304 radio;
	
	Radio242304$18 (final Radio242304 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
}
