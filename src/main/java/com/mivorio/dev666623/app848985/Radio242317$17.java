/*
 * Opens the track-info dialog for one item without any lookup result, after closing dialog 3 and
 * clearing the running task. The same fields as the lookup callback are set, so dialog 2 never
 * shows values left from an earlier item.
 */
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
	        radio.currentTask = null;
	        radio.gettingTrackInfo = null;
	        
	        // Only the item's title and description are shown here.
	        radio.trackInfoTitle = item.title;
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        
	        radio.trackInfoScrollY = 0;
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
