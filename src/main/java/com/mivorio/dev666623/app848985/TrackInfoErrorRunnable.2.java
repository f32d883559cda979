package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio242297 radio;
	
	TrackInfoErrorRunnable(Radio242297 radio) {
		super();
		this.radio = radio;
	}

	/**
	 * This removes dialog 3 and shows a toast. onTrackInfoLookupDone is not called here.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
