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
	 * Only statuses -1 and -3 keep the returned HTML on the radio. Other failures are ignored.
	 */
	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1) {
			radio.lastBadUrl = html;
		}
	}

}
