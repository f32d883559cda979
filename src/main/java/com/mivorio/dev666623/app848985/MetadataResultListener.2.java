package com.mivorio.dev666623.app848985;

/**
 * Ties metadata results for one AudioItem back to its owner.
 */
final class MetadataResultListener implements MetadataTask2.ResultListener {
    final Radio242292 owner;
    final AudioItem item;

    MetadataResultListener(Radio242292 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        owner.handleStreamInfo(item, info);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only error codes -3 and -1 record the stream URL.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadUrl = streamUrl;
                break;
            default:
                break;
        }
    }
}
