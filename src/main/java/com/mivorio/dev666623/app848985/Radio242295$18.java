/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev666623.app848985;

import android.widget.Toast;

final class Radio242295$18
  implements Runnable
{
  final Radio242295 radio;

  Radio242295$18(Radio242295 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
