/*
 * Ends a track-info lookup without fetched data: closes dialog 3, drops the pending task and item,
 * shows the item's title and description with artist, album, year and shoutcast blank, then opens
 * dialog 2.
 */
package com.mivorio.dev666623.app848985;

/**
 * A {@link Runnable} that shows the track info dialog with empty track info.
 * 
 */
final class ApplyTrackInfoRunnable implements Runnable {
  final Radio242316 radio;
  final AudioItem item;

  ApplyTrackInfoRunnable(Radio242316 radio,
      AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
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
