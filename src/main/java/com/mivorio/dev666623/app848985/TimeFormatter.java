package com.mivorio.dev666623.app848985;

import java.util.Locale;

/** Formats a play position in milliseconds as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(long millis) {
        long seconds = millis / 1000L;
        long hours = seconds / 3600L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
