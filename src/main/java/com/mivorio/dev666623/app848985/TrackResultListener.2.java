package com.mivorio.dev666623.app848985;

/**
 * Forwards stream-info results for one item to its owner. Errors show nothing to the user.
 */
final class TrackResultListener implements StreamInfoFetcher.ResultListener {

	final Radio242303 owner;
	final AudioItem item;
	
	TrackResultListener(Radio242303 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo streamInfo) {
		Radio242303.showTrackInfo(owner, item, streamInfo);
	}

         @Override
         public final void onError(final String html, int i) {
                // Only the -3 and -1 codes keep the returned text.
                switch (i) {
                case -3:
                case -1:
                        // Other codes leave lastBadHtml as it was.
                        owner.lastBadHtml = html;
                        break;
                }
        }

}
