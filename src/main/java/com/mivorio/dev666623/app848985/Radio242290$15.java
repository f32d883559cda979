package com.mivorio.dev666623.app848985;

// new ResultListener()
final class Radio242290$15
	implements MetadataTask2.ResultListener
{
	final Radio242290 radio;
	final AudioItem item;

	Radio242290$15(Radio242290 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result)
	{
		Radio242290.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only codes -3 and -1 record the failing URL in lastBadUrl. Every other code is ignored.
		switch (error)
		{
		case -3:
		case -1:
			radio.lastBadUrl = url;
			// fall through
		default:
			return;
		}
	}
}
