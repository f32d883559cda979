package com.mivorio.dev666623.app848985;

import android.widget.Toast;

/**
 * Only closes dialog 3 and shows the failure; no track info field changes.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio242313 radio;

	TrackInfoErrorRunnable(final Radio242313 value) {
		radio = value;
	}
	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
