package com.mivorio.dev666623.app848985;

// new ResultListener()
final class Radio242290$15
	implements MetadataTask2.ResultListener
{
	final Radio242290 this$0;
	final AudioItem val$item;

	Radio242290$15(Radio242290 paramRadio242290, AudioItem paramAudioItem)
	{
		this$0 = paramRadio242290;
		val$item = paramAudioItem;
	}

	@Override
	public final void onResult(StreamInfo result)
	{
		Radio242290.access$3100(this$0, val$item, result);
	}

	@Override
	public final void onError(String parseFailedUrl, int error)
	{
		// Only codes -3 and -1 record the failing URL in lastBadUrl. Every other code is ignored.
		switch (error)
		{
		case -3:
		case -1:
			this$0.lastBadUrl = parseFailedUrl;
			// fall through
		default:
			return;
		}
	}
}
