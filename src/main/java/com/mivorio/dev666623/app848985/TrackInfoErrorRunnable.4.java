package com.mivorio.dev666623.app848985;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a long toast. No track dialog opens.
 */
final class TrackInfoErrorRunnable implements Runnable {

	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	final Radio242303 owner;
	
	TrackInfoErrorRunnable(Radio242303 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(DIALOG_TRACK_INFO_LOADING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
