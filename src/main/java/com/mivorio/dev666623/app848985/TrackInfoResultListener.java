package com.mivorio.dev666623.app848985;

final class TrackInfoResultListener implements MetadataTask2.ResultListener {

	final Radio242294 radio;

	final AudioItem item;

	TrackInfoResultListener(Radio242294 radio_, AudioItem item_) {
		radio = radio_;
		item = item_;
	}

	@Override
	public final void onResult(StreamInfo value) {
		this.radio.showTrackInfo(item, value);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -1 and -3 keep the URL in lastBadUrl. Other failures are dropped.
		if ((code == -3) || (code == -1)) {
			this.radio.lastBadUrl = url;
		}
	}

}
