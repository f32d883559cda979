package com.mivorio.dev666623.app848985;

final class Radio242289$15 implements MetadataTask2.ResultListener
{
  final Radio242289 radio;
  final AudioItem item;

  Radio242289$15(Radio242289 radio, AudioItem item)
  { this.radio = radio;
    this.item = item; }

  @Override
  public final void onResult(final StreamInfo si)
  { radio.showTrackInfo(item, si); }

  @Override
  public final void onError(final String url, final int code)
  {
    // Codes -3 and -1 record the URL as lastBadUrl. All other codes are ignored.
    if (code == -3 || code == -1)
      radio.lastBadUrl = url;
  }
}
