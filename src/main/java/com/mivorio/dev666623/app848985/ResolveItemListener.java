package com.mivorio.dev666623.app848985;

/**
 * A {@link com.mivorio.dev666623.app848985.MetadataTask2.ResultListener} for
 * resolved items.
 * 
 */
final class ResolveItemListener implements
    MetadataTask2.ResultListener {
  final Radio242316 radio;
  final AudioItem item;

  ResolveItemListener(Radio242316 radio,
      AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo resolvedItem) {
    radio.showTrackInfo(item, resolvedItem);
  }

  @Override
  public final void onError(String url, int code) {
    // The URL is kept only for codes -3 and -1. Every other error code is ignored.
    if (code==-3
        || code==-1) {
      radio.lastBadUrl = url;
    }
  }
}
