package com.mivorio.dev666623.app848985;

final class Radio242309$15
    implements MetadataTask2.ResultListener {

    Radio242309$15(Radio242309 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL as lastBadUrl. Every other code is
        // ignored.
        if (code != -3 && code != -1) {
            return;
        }
        outer.lastBadUrl = url;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        Radio242309.showTrackInfo(outer, item, streaminfo);
    }

    private final Radio242309 outer;
    private final AudioItem item;
}
