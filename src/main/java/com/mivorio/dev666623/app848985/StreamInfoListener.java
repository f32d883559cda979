package com.mivorio.dev666623.app848985;

/**
 * Passes fetched stream info for the stored item back to radio.
 */
final class StreamInfoListener implements MetadataTask2.ResultListener {

    final Radio242300 radio;

    final AudioItem item;

    StreamInfoListener(Radio242300 ctx, AudioItem i) {
        this.radio = ctx;
        this.item = i;
    }

    @Override
    public final void onResult(final StreamInfo si) {
        radio.showTrackInfo(item, si);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadUrl. All other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            radio.lastBadUrl = url;
            break;
        default:
            // Do nothing
        }
    }
}
