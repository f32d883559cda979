package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class Radio242296$18 implements Runnable {
	final Radio242296 owner;

	Radio242296$18(Radio242296 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is dismissed first so the message is visible.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
