/*
 * Dismisses dialog 3 on the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio242292 owner;

    TrackInfoFailedRunnable(Radio242292 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
