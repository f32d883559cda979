package com.mivorio.dev666623.app848985;

/** How the screens play their tracks: streamed by AudioService. */
public enum PlayerType {
    STREAM
}
