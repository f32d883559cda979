/*
 * Receives a track-info lookup result for one AudioItem: it removes dialog 3, clears the pending
 * task and item, fills the radio's track-info fields from the result, or with empty strings when
 * it is null, resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

final class Radio242295$16
  implements InfoCallback
{
  final Radio242295 radio;
  final AudioItem item;

  Radio242295$16(Radio242295 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.pendingTrackInfoItem = null;
    radio.showDialog(2);
  }
}
