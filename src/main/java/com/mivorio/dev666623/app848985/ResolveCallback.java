package com.mivorio.dev666623.app848985;

/**
 * Passes resolved metadata for this item on to fetchTrackInfo.
 */
final class ResolveCallback implements MetadataTask2.ResultListener {
    final Radio242299 radio;
    final AudioItem item;

    ResolveCallback(Radio242299 radio0, AudioItem item0) {
        this.radio = radio0;
        this.item = item0;
    }

    @Override
    public final void onResult(StreamInfo metadata) {
        this.radio.fetchTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the URL in lastBadUrl; other errors are dropped.
        if (code == -3 || code == -1) {
            this.radio.lastBadUrl = url;
        }
    }
}
