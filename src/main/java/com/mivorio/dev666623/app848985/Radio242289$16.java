/*
 * Callback that, when track info arrives, closes dialog 3 and clears the task and pending item. It
 * then fills the Radio242289 track-info fields from the item and the TrackInfo and opens dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242289$16 implements InfoCallback
{
  final Radio242289 radio;
  final AudioItem item;

  Radio242289$16(Radio242289 radio, AudioItem item)
  { this.radio = radio;
    this.item = item; }

  @Override
  public final void onTrackInfo(final TrackInfo ti)
  {
    radio.removeDialog(3);

    radio.currentTask = null;

    radio.trackInfoTitle = item.title;

    // A null TrackInfo still opens the dialog, with artist, album and year set to blank strings
    // instead of null.
    if (ti != null)
      { radio.trackInfoArtist = ti.artist;
        radio.trackInfoAlbum = ti.album;
        radio.trackInfoYear = ti.year; }
    else
      { radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = ""; }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.pendingItem = null;
    radio.showDialog(2);
  }
}
