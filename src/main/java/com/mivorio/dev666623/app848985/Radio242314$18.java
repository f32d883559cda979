/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast saying track
 * info could not be found.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class Radio242314$18 implements Runnable {
    final Radio242314 owner;

    Radio242314$18(Radio242314 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
