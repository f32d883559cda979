package com.mivorio.dev666623.app848985;

/** The tags of an audio file; a tag the file does not carry is null. */
public class TrackInfo {

    public final String album;
    public final String artist;
    public final String year;

    public TrackInfo(String album, String artist, String year) {
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
