package com.mivorio.dev666623.app848985;

/**
 * Callback that passes stream info to the radio.
 */
final class Radio242312$15 implements MetadataTask2.ResultListener {
	
	final Radio242312 radio;
	final AudioItem item;
	
	Radio242312$15(Radio242312 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL in lastBadUrl. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadUrl = url;
			break;
		}
	}
}
