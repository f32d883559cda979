/*
 * Runnable that removes dialog 3, ends the lookup and shows dialog 2 with only the item's title
 * and description, every other info field left blank.
 */
package com.mivorio.dev666623.app848985;

// new Runnable()
final class Radio242290$17
	implements Runnable
{
	final Radio242290 radio;
	final AudioItem item;

	Radio242290$17(Radio242290 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio242290.endTrackInfoLookup(radio);
		Radio242290.resetTrackInfoScroll(radio);
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		Radio242290.applyInfoFields(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
