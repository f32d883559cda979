/*
 * Handles a track info lookup result for an AudioItem. It swaps dialog 3 for dialog 2 on the
 * owning Radio242302, copies the title, description and any artist, album and year into the
 * owner's fields, and stops the lookup timeout.
 */
package com.mivorio.dev666623.app848985;

final class Radio242302$16
    implements InfoCallback
{
    final Radio242302 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        owner.removeDialog(3);
        owner.showTrackInfoDialog();
        owner.trackTitle = item.title;
        // A null result blanks the artist, album and year, so no values from an earlier track
        // remain.
        if (info != null)
        {
            String s = info.artist;
            owner.trackArtist = s;
            s = info.album;
            owner.trackAlbum = s;
            s = info.year;
            owner.trackYear = s;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The fields are set before trackInfoChanged so it sees the new values.
        owner.trackInfoChanged();
        owner.showingTrackInfo = true;
        owner.stopTrackLookupTimeout();
        owner.showDialog(2);
    }

    Radio242302$16(final Radio242302 radio, final AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }
}
