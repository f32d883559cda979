package com.mivorio.dev666623.app848985;

import android.widget.Toast;

/**
 * A {@link Runnable} for notifying the user of a problem getting the track
 * info.
 * 
 */
final class TrackInfoErrorRunnable implements Runnable {
  final Radio242316 radio;

  TrackInfoErrorRunnable(Radio242316 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
