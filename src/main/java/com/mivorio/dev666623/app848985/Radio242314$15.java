package com.mivorio.dev666623.app848985;

final class Radio242314$15 implements MetadataTask2.ResultListener {
    final Radio242314 owner;
    final AudioItem item;

    Radio242314$15(Radio242314 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL on the owner. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadUrl = url;
        }
    }
}
