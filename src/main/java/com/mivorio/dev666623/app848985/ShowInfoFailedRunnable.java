/*
 * Closes dialog 3 on the given Radio242308 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class ShowInfoFailedRunnable implements Runnable {
	final Radio242308 radio;
	
	ShowInfoFailedRunnable(final Radio242308 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
