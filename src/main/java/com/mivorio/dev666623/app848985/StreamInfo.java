package com.mivorio.dev666623.app848985;

/**
 * What a live stream's Shoutcast server reports on its status page 7.html. {@link #empty()} is one
 * shared instance that stands for "no stream data"; callers compare against it by reference.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** The streamstatus field: 1 while the server has a source, 0 when it is offline. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /** The fields in the order 7.html gives them. */
    public StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }
}
