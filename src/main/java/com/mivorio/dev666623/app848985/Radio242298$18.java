/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class Radio242298$18 implements Runnable {

	final Radio242298 radio;
	
	Radio242298$18(Radio242298 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
