/*
 * Listens for a metadata lookup on one item: a result is passed to the radio to show with that
 * item.
 */
package com.mivorio.dev666623.app848985;

final class Radio242311$15 implements MetadataTask2.ResultListener {

	final Radio242311 radio;
	final AudioItem item;
	
	Radio242311$15(Radio242311 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only these two codes record the URL; other codes leave lastBadUrl unchanged.
		if (code == -3 || code == -1) {
			radio.lastBadUrl = url;
		}
	}

}
