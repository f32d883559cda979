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
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadUrl. Other failures are
        // ignored.
        if (code == -3 || code == -1) {
            radio.lastBadUrl = url;
        }
    }
}
