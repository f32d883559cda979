/*
 * Shows the track info dialog for an AudioItem with only its title and description, blanking
 * artist, album, year and shoutcast; these are the same steps as the lookup callback, but with no
 * result.
 */
package com.mivorio.dev666623.app848985;

final class Radio242302$17
    implements Runnable
{
    final Radio242302 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.showTrackInfoDialog();
        owner.stopTrackLookupTimeout();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoChanged();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio242302$17(final Radio242302 radio, final AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }
}
