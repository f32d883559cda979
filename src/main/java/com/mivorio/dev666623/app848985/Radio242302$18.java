/*
 * Closes dialog 3 on the owning Radio242302 and shows a long toast saying track info could not be
 * got.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class Radio242302$18
    implements Runnable
{
    final Radio242302 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio242302$18(final Radio242302 radio)
    {
        owner = radio;
    }
}
