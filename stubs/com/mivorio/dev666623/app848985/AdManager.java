package com.mivorio.dev666623.app848985;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service behind the screens' ad slot (contentAdLayout). No ads service is
 * here, so the slot stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Fills the screen's ad slot: with no ads service, it is left empty. */
    public static void loadInto(Activity activity, ViewGroup slot) {
    }

    /** Resumes the ads of a screen coming back: there are none. */
    public static void resume() {
    }
}
