/*
 * Closes dialog 3 on radio and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Radio242294 radio;

	UnableToGetInfoRunnable(Radio242294 radio_) {
		radio = radio_;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
