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
	public final void onError(String value, int responseCode) {
		// Only codes -1 and -3 keep the response text in lastBadUrl. Other failures are dropped.
		if ((responseCode == -3) || (responseCode == -1)) {
			this.radio.lastBadUrl = value;
		}
	}

}
