package com.mivorio.dev666623.app848985;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. No track info dialog is opened.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Radio242318 radio;

    TrackInfoErrorRunnable(Radio242318 aThis) {
        radio = aThis;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
