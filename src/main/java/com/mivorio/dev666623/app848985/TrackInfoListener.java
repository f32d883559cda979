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

  /**
   * Null info leaves artist, album and year empty. Dialog 3 is removed, then the fields are set
   * before dialog 2 is shown, whose onPrepareDialog fills the views.
   */
  @Override
  public final void onTrackInfo(TrackInfo inf) {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingItem = null;
    radio.trackInfoScrollY = 0;
    radio.trackInfoTitle = item.title;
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
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
