/*
 * Receives the fetched track info for an item and copies it into the radio's track-info fields,
 * then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev666623.app848985;

/**
 * A {@link com.mivorio.dev666623.app848985.InfoCallback} for
 * retrieved track info.
 * 
 */
final class TrackInfoListener implements InfoCallback {
  final Radio242316 radio;
  final AudioItem item;

  TrackInfoListener(Radio242316 radio,
      AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo inf) {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than left from an earlier item.
    if (inf != null) {
      radio.trackInfoArtist = inf.artist;
      radio.trackInfoAlbum = inf.album;
      radio.trackInfoYear = inf.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.pendingItem = null;
    radio.showDialog(2);
  }
}
