/*
 * Callback run when a track-info lookup returns: it removes dialog 3, ends the lookup, fills the
 * activity's info fields from the item and the result, using blanks for artist, album and year
 * when the result is null, then shows dialog 2.
 */
package com.mivorio.dev666623.app848985;

// new InfoCallback()
final class Radio242290$16
	implements InfoCallback
{
	final Radio242290 radio;
	final AudioItem item;

	Radio242290$16(Radio242290 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio242290.endTrackInfoLookup(radio);
		radio.infoTitle = item.title;
		if (trackInfo != null)
		{
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		}
		else
		{
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		Radio242290.applyInfoFields(radio);
		radio.showingTrackInfo = true;
		Radio242290.resetTrackInfoScroll(radio);
		radio.showDialog(2);
	}
}
