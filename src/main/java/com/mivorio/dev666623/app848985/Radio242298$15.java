package com.mivorio.dev666623.app848985;

final class Radio242298$15 implements MetadataTask2.ResultListener {

	final Radio242298 radio;
	final AudioItem item;
	
	Radio242298$15(Radio242298 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL as lastBadUrl; other failures are ignored.
		if (code == -3 || code == -1) {
			radio.lastBadUrl = url;
		}
	}
}
