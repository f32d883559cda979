package com.mivorio.dev666623.app848985;

/**
 * Forwards metadata results for one item to radio. On certain errors it records the URL as
 * radio.lastBadUrl.
 */
final class MetadataResultListener implements
		com.mivorio.dev666623.app848985.MetadataTask2.ResultListener {
	final com.mivorio.dev666623.app848985.Radio242291 radio;

	final com.mivorio.dev666623.app848985.AudioItem item;

	MetadataResultListener(final com.mivorio.dev666623.app848985.Radio242291 radio,
			final com.mivorio.dev666623.app848985.AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final com.mivorio.dev666623.app848985.StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -1 and -3 are recorded; all other codes are ignored.
		switch (code) {
		case -1:
		case -3:
			radio.lastBadUrl = url;
			break;
		}
	}
}
