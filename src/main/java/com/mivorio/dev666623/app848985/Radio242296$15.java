package com.mivorio.dev666623.app848985;

final class Radio242296$15 implements MetadataTask2.ResultListener {
	final Radio242296 owner;
	final AudioItem item;

	Radio242296$15(Radio242296 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
			// Codes -3 and -1 record the URL in lastBadUrl; every other code is ignored.
			case -3:
			case -1:
				owner.lastBadUrl = url;
				return;
			default:
				return;
		}
	}
}
