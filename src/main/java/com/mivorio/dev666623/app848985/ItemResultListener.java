/*
 * Forwards the outcome of a metadata task for one fixed audio item to the radio: results go to
 * showTrackInfo, and some errors record the URL.
 */
package com.mivorio.dev666623.app848985;

final class ItemResultListener implements MetadataTask2.ResultListener
{
	final AudioItem item;

	private final Radio242322 radio;

    ItemResultListener(Radio242322 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo trackInfo2)
    {
        radio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 store the URL on the radio; any other code is ignored.
        switch (code)
        {
            case -1:
            case -3:
                radio.lastFailedUrl = url;
                break;
        }
    }
}
