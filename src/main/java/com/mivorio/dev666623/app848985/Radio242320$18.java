/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class Radio242320$18 implements Runnable {
    final Radio242320 outer;

    Radio242320$18(Radio242320 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
