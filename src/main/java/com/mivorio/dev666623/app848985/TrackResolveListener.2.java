package com.mivorio.dev666623.app848985;

final class TrackResolveListener
    implements MetadataTask2.ResultListener
{
    final Radio242310 owner;
    final com.mivorio.dev666623.app848985.AudioItem val_item;
    
    TrackResolveListener(Radio242310 radio242310, AudioItem audioitem)
    {
        super();
        owner = radio242310;
        val_item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo val_stream_info)
    {
        owner.showTrackInfo(val_item, val_stream_info);
    }

    @Override
    public final void onError(String val_stream_s, int val_error)
    {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if(val_error == -3 || val_error == -1)
            owner.lastBadHtml = val_stream_s;
    }
}
