/*
 * Shows dialog 2 for an item without looked-up details: dialog 3 is removed, the pending task and
 * item are cleared, artist, album and year are blanked, and only the item's title and description
 * are kept.
 */
package com.mivorio.dev666623.app848985;

final class Radio242295$17
  implements Runnable
{
  final Radio242295 radio;
  final AudioItem item;

  Radio242295$17(Radio242295 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingTrackInfoItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
