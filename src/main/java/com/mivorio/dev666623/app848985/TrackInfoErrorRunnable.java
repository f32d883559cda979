/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * leaving radio's track-info fields as they were.
 */
package com.mivorio.dev666623.app848985;

final class TrackInfoErrorRunnable implements java.lang.Runnable {
	final com.mivorio.dev666623.app848985.Radio242291 radio;

	TrackInfoErrorRunnable(
			final com.mivorio.dev666623.app848985.Radio242291 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG)
				.show();
	}
}
