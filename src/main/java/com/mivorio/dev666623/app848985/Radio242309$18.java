/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the outer
 * screen as context.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class Radio242309$18
    implements Runnable {

    Radio242309$18(Radio242309 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
            outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                 .show();
    }

    private final Radio242309 outer;
}
