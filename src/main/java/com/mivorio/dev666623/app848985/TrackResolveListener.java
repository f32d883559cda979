/*
 * Passes a MetadataTask2 result for one AudioItem back to Radio242308 through onTrackInfoReady.
 */
package com.mivorio.dev666623.app848985;

final class TrackResolveListener implements MetadataTask2.ResultListener {
	final AudioItem item;
	final Radio242308 radio;

	TrackResolveListener(final Radio242308 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamInfo info) {
		radio.onTrackInfoReady(item, info);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -1 and -3 store the failing URL in lastBadUrl; any other code is ignored.
		switch(code) {
		case -3:
		case -1:
			radio.lastBadUrl = url;
			break;
		}
	}
}
