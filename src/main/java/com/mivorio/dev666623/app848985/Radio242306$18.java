/*
 * Closes dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class Radio242306$18 implements Runnable {

	final Radio242306 radio;

	Radio242306$18(final Radio242306 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

}
