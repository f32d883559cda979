/*
 * Passes the outcome of a MetadataTask2 lookup for one AudioItem back to Radio242315: a result
 * goes to showTrackInfo, and some errors record the failing URL in lastBadUrl.
 */
package com.mivorio.dev666623.app848985;

final class Radio242315ResultListener implements MetadataTask2.ResultListener {

	final Radio242315	outer;
	final AudioItem				item;

	Radio242315ResultListener(final Radio242315 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo result) {
		Radio242315.showTrackInfo(this.outer, this.item, result);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only error codes -3 and -1 keep the URL. Other errors are ignored.
		if ((code == -3) || (code == -1)) {
			this.outer.lastBadUrl = url;
		}
	}
}
