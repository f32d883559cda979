package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	private final Radio242322 radio;

	TrackInfoErrorRunnable(Radio242322 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast. The activity is used as the Context.
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
