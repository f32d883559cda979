package com.mivorio.dev666623.app848985;

/**
 * Forwards fetched stream metadata to Radio242318, and keeps the failed URL only for the codes
 * below.
 */
final class MetadataResultHandler implements MetadataTask2.ResultListener {

    final Radio242318 radio;
    final AudioItem item;

    MetadataResultHandler(Radio242318 aThis, AudioItem item_) {
        radio = aThis;
        item = item_;
    }

    @Override
    public final void onResult(StreamInfo metad) {
        Radio242318.showTrackInfo(radio, item, metad);
    }

    @Override
    public final void onError(String url, int code) {
        // Keep the URL for codes -1 and -3.
        switch (code) {
            // Only codes -3 and -1 store the URL in lastBadUrl. Every other code is ignored.
            case -3:
            case -1: {
                radio.lastBadUrl = url;
                break;
            }
        }
    }
}
