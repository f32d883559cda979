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
	public final void onError(String path, int state) {
		// Only states -3 and -1 record the path as lastBadUrl; other failures are ignored.
		if (state == -3 || state == -1) {
			radio.lastBadUrl = path;
		}
	}
}
