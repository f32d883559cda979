package com.mivorio.dev666623.app848985;

// new InfoCallback()
final class Radio242290$16
	implements InfoCallback
{
	final Radio242290 this$0;
	final AudioItem val$item;

	Radio242290$16(Radio242290 paramRadio242290, AudioItem paramAudioItem)
	{
		this$0 = paramRadio242290;
		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Radio242290.access$5200(this$0);
		this$0.infoTitle = val$item.title;
		// When track info is null, dialog 2 is still shown, with artist, album and year blank.
		if (paramTrackInfo != null)
		{
			this$0.infoArtist = paramTrackInfo.artist;
			this$0.infoAlbum = paramTrackInfo.album;
			this$0.infoYear = paramTrackInfo.year;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		// All info fields are assigned before showDialog(2).
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		Radio242290.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio242290.access$5400(this$0);
		this$0.showDialog(2);
	}
}
