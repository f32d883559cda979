package com.mivorio.dev666623.app848985;

/**
 * Receives the metadata task outcome for one AudioItem and shows a successful result for that
 * item.
 */
final class Radio242319$15 implements MetadataTask2.ResultListener {

    final Radio242319 outer;
    final AudioItem audioItem;

    Radio242319$15(Radio242319 radio, AudioItem item) {
        outer = radio;
        audioItem = item;
    }

    @Override
    public final void onError(String url, int error) {
        // Any other error code leaves lastBadUrl holding its earlier value.
        switch (error) {
            case -3:
            case -1:
                // Keep the URL for error codes -3 and -1
                outer.lastBadUrl = url;
                break;
            default:
                // Do nothing
        }
    }

    @Override
    public final void onResult(StreamInfo result) {
        outer.showTrackInfo(audioItem, result);
    }
}
