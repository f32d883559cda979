package com.mivorio.dev666623.app848985;

/** Receives, on the main thread, what a file's tag lookup found: its tags, or null when it failed. */
public interface InfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
