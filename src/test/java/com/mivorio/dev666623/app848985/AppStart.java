package com.mivorio.dev666623.app848985;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric, the host here, starts the launcher as Android would,
 * and this prints what the screen shows (its title and rows). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().visible().get();
        System.out.println("== " + launcher.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
