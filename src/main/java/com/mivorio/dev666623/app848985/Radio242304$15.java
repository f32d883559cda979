package com.mivorio.dev666623.app848985;

//@formatter:off
final class Radio242304$15 implements MetadataTask2.ResultListener {
//@formatter:on
	final Radio242304 radio;
	final AudioItem item;
	
	Radio242304$15 (final Radio242304 parent, final AudioItem item) {
		this.radio = parent;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo streamInfo) {
		// Successful stream info is handed to the activity together with the item this listener
		// was created for.
		Radio242304.showTrackInfo(this.radio, this.item, streamInfo);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 record the URL; other error codes are ignored.
		if (code == -3 || code == -1) {
			this.radio.lastBadUrl = url;
		}
	}
}
