package com.mivorio.dev666623.app848985;

final class Radio242305$15 implements MetadataTask2.ResultListener {
	private final AudioItem item;
	private final Radio242305 radio;

	Radio242305$15(Radio242305 activity, AudioItem audioItem) {
		this.radio = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo si) {
		this.radio.showTrackInfo(this.item, si);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL as the last failure; other codes are ignored.
		if (code == -3 || code == -1) {
			this.radio.lastFailedUrl = url;
		}
	}
}
