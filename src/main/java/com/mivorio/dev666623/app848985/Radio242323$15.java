package com.mivorio.dev666623.app848985;

/**
 * Listens for a metadata lookup for one item. A result is forwarded together with that item to
 * Radio242323.showTrackInfo.
 */
final class Radio242323$15 implements MetadataTask2.ResultListener {
    final AudioItem item;
    final Radio242323 radio;

    Radio242323$15(final Radio242323 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String responseString, int type) {
        // Only failure types -3 and -1 keep the response text in lastBadUrl. Other failures are
        // ignored.
        if (type == -3 || type == -1) {
            radio.lastBadUrl = responseString;
        }
    }
}
