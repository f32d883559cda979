/*
 * A Runnable that removes dialog 3 from the given Radio242300 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class TrackInfoError implements Runnable {

    final Radio242300 radio;

    TrackInfoError(Radio242300 ctx) {
        this.radio = ctx;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
