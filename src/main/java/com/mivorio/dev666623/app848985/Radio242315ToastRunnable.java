/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class Radio242315ToastRunnable implements Runnable {

	final Radio242315	outer;

	Radio242315ToastRunnable(final Radio242315 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
