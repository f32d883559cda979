package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable
{
    final Radio242310 owner;
    
    UnableToGetInfoRunnable(Radio242310 radio242310)
    {
        super();
        owner = radio242310;
    }

    // Interface: Runnable
    @Override
    public final void run()
    {
        Radio242310 val_radio242310 = owner;
        val_radio242310.removeDialog(3); // loading dialog
        // Duration 1 equals Toast.LENGTH_LONG. The loading dialog is removed before the toast
        // appears.
        Toast.makeText(val_radio242310, R.string.unable_to_get_track_info, 1).show();
    }
}
