/*
 * Forwards a metadata lookup result for one audio item to the Radio242317 screen and, on an error,
 * records the failing URL.
 */
package com.mivorio.dev666623.app848985;

	final class Radio242317$15
		implements MetadataTask2.ResultListener
	{
		final Radio242317 radio;
		final AudioItem item;
		
		@Override
		public final void onResult(StreamInfo streamInfo) 
		{
			radio.showTrackInfo(item, streamInfo);
		}
		@Override
		public final void onError(String url, int errorCode) 
		{
			// only these error codes keep the URL
	       	switch (errorCode) 
	       	{
	       		case -3:
	       		case -1:
	       			// Any other code leaves lastBadUrl as it was.
	       			radio.lastBadUrl = url;
	       	}
		}
	 
	Radio242317$15(Radio242317 radio, AudioItem item) 
	{
		super();
		this.radio = radio;
		this.item = item;
	}
}
