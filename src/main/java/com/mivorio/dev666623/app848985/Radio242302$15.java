package com.mivorio.dev666623.app848985;

final class Radio242302$15
    implements MetadataTask2.ResultListener
{
    final Radio242302 owner;
    final AudioItem item;

    @Override
    public final void onResult(final StreamInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int code)
    {
        // Only error codes -3 and -1 record the URL; any other code leaves lastFailedUrl as
        // it was.
        if (code != -3 && code != -1)
        {
            return;
        }
        owner.lastFailedUrl = url;
    }

    Radio242302$15(final Radio242302 radio, final AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }
}
