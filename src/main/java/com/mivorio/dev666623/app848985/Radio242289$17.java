/*
 * Runnable that opens dialog 2 showing only the item's title and description, after closing dialog
 * 3 and clearing the task and pending item. Artist, album, year and the shoutcast field are set
 * blank.
 */
package com.mivorio.dev666623.app848985;

final class Radio242289$17 implements Runnable
{
  final Radio242289 radio;
  final AudioItem item;

  Radio242289$17(Radio242289 radio, AudioItem item)
  { this.radio = radio;
    this.item = item; }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.currentTask = null;
    radio.pendingItem = null;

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
