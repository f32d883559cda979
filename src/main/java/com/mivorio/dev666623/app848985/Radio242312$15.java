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
	public final void onError(String errorMessage, int id) {
		// Only ids -3 and -1 keep the message in lastHtml. Other ids are ignored.
		switch (id) {
		case -3:
		case -1:
			radio.lastHtml = errorMessage;
			break;
		}
	}
}
