package com.mivorio.dev666623.app848985;

import android.content.Context;

/** The player settings that the screens read when they start. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Every track plays through AudioService, so this is always STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
