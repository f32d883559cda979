package com.mivorio.dev666623.app848985;

final class Radio242306$15 implements MetadataTask2.ResultListener {

	final Radio242306 radio;
    final AudioItem item;
	
	Radio242306$15(final Radio242306 r, final AudioItem item) {
		radio = r;
        this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo info) {
        radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only error codes -3 and -1 keep the URL in lastBadUrl; every other code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadUrl = url;
		}
	}

}
