/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class Radio242305$18 implements Runnable {
	private final Radio242305 radio;

	Radio242305$18(Radio242305 activity) {
		this.radio = activity;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
