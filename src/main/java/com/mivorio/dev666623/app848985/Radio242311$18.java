/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class Radio242311$18 implements Runnable {

	final Radio242311 radio;
	
	Radio242311$18(Radio242311 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
