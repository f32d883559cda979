package com.mivorio.dev666623.app848985;

/**
 * Forwards stream info to the outer Radio242320. On error codes -3 and -1 it keeps the failed
 * URL in lastBadUrl; other codes are ignored.
 */
final class Radio242320$15 implements MetadataTask2.ResultListener {
    final Radio242320 outer;
    final AudioItem item;

    Radio242320$15(Radio242320 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        switch(code) {
        case -3:
        case -1:
            outer.lastBadUrl = url;
        default:
        }
    }
}
