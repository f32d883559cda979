package com.mivorio.dev666623.app848985;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio242299 radio;

    TrackInfoErrorRunnable(Radio242299 radio0) {
        this.radio = radio0;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
