/*
 * Forwards the outcome of a metadata lookup for one AudioItem to the owning Radio242293: a
 * StreamInfo result is shown as that item's track info, and some error codes record the failing
 * URL.
 */
package com.mivorio.dev666623.app848985;

final class Radio242293$15 implements MetadataTask2.ResultListener {
    final Radio242293 radio;
    final AudioItem item;

    Radio242293$15(Radio242293 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL in lastBadSource. Every other code is
        // ignored.
        switch (code) {
            case -3: 
            case -1: 
                this.radio.lastBadSource = url;
                break;
        }
    }
}
