package com.mivorio.dev666623.app848985;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Radio242313 radio;
	final AudioItem item;

	TrackInfoResultListener(final Radio242313 _radio, final AudioItem _item) {
		radio = _radio;
		item = _item;
	}
	@Override
	public void onResponse(final String content, final int responseCode) {
		// Content is kept only for these two response codes; any other code leaves lastBadHtml
		// unchanged.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = content;
		}
	}

	@Override
	public void onStreamInfo(final StreamInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
