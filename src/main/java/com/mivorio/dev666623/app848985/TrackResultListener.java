package com.mivorio.dev666623.app848985;

final class TrackResultListener implements MetadataTask2.ResultListener {
	final Radio242297 radio;
	private final AudioItem item;
	
	TrackResultListener(Radio242297 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	/**
	 * Only codes -1 and -3 keep the URL on the radio. Other failures are ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1) {
			radio.lastBadUrl = url;
		}
	}

}
