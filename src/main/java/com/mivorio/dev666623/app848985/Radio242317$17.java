package com.mivorio.dev666623.app848985;

	final class Radio242317$17
		implements Runnable
	{
		final Radio242317 radio;
		final AudioItem item;
		
		@Override
		public final void run() 
		{
	        radio.removeDialog(3);
	        Radio242317.clearTrackInfo(radio);
	        Radio242317.prepareInfoDialog(radio);
	        
	        // Only the item's title and description are shown here. Unlike the InfoCallback path,
	        // prepareInfoDialog runs before the fields are filled.
	        radio.trackInfoTitle = item.title;
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        
	        Radio242317.refreshTrackInfoViews(radio);
	        radio.showingTrackInfo = true;
	        radio.showDialog(2);
		}
	 
	Radio242317$17(Radio242317 radio, AudioItem item) 
	{
		super();
		this.radio = radio;
		this.item = item;
	}
}
