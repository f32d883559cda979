/*
 * Handles a track-info lookup for one item: closes dialog 3, clears the running task, fills the
 * Radio242317 track-info fields from the result and the item, then opens dialog 2.
 */
package com.mivorio.dev666623.app848985;

	final class Radio242317$16
		implements InfoCallback
	{
		final Radio242317 radio;
		final AudioItem item;
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) 
		{
	        radio.removeDialog(3);
	        radio.currentTask = null;
	        
	        radio.trackInfoTitle = item.title;
	        if (trackInfo != null) 
	        {
	        	radio.trackInfoArtist = trackInfo.artist;
	        	radio.trackInfoAlbum = trackInfo.album;
	        	radio.trackInfoYear = trackInfo.year;
	        }
	        else 
	        {
	        	// A null result still opens the dialog, with only the title and description filled
	        	// in.
	        	radio.trackInfoArtist = "";
	        	radio.trackInfoAlbum = "";
	        	radio.trackInfoYear = "";
	        }
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        
	        radio.trackInfoScrollY = 0;
	        radio.showingTrackInfo = true;
	        // Clearing this marks that no lookup is in progress anymore.
	        radio.gettingTrackInfo = null;
	        radio.showDialog(2);
		}
	 
	Radio242317$16(Radio242317 radio, AudioItem item) 
	{
		super();
		this.radio = radio;
		this.item = item;
	}
}
