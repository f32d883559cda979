package com.mivorio.dev666623.app848985;

import android.content.Context;

/** The app's name as the screens put it in shared text ("Listening to ..."). */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The string resource of the app's name. */
    public static int appLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name that {@link #appLabelRes} gives. */
    public static String nameFor(Context context, int nameId) {
        return context.getString(nameId);
    }
}
