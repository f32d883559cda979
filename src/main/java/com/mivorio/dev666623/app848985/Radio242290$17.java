package com.mivorio.dev666623.app848985;

// new Runnable()
final class Radio242290$17
	implements Runnable
{
	final Radio242290 this$0;
	final AudioItem val$item;

	Radio242290$17(Radio242290 paramRadio242290, AudioItem paramAudioItem)
	{
		this$0 = paramRadio242290;
		val$item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only this item's title and description.
		this$0.removeDialog(3);
		Radio242290.access$5200(this$0);
		Radio242290.access$5400(this$0);
		this$0.infoTitle = val$item.title;
		// These fields are blanked so no values from an earlier item stay in the dialog.
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		Radio242290.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
