package com.mivorio.dev666623.app848985;

final class Radio242295$15
  implements MetadataTask.ResolveListener
{
  final Radio242295 radio;
  final AudioItem item;

  Radio242295$15(Radio242295 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onItemResolved(TrackInfo2 info)
  {
    Radio242295.access$3100(radio, item, info);
  }

  @Override
  public final void onResolveError(String pageName, int errorCode)
  {
    // Only codes -1 and -3 record the page name; all other codes are ignored.
    switch (errorCode)
    {
    case -1:
    case -3:
      radio.lastBadPage = pageName;
      break;
    }
  }
}
