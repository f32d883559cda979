/*
 * Handles a metadata lookup for Radio242295: a result is passed with the stored AudioItem to
 * loadTrackInfo, and certain errors record the failing URL as lastBadUrl.
 */
package com.mivorio.dev666623.app848985;

final class Radio242295$15
  implements MetadataTask2.ResultListener
{
  final Radio242295 radio;
  final AudioItem item;

  Radio242295$15(Radio242295 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo info)
  {
    radio.loadTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -1 and -3 record the URL; all other codes are ignored.
    switch (errorCode)
    {
    case -1:
    case -3:
      radio.lastBadUrl = url;
      break;
    }
  }
}
