/*
 * Builds Activity000 through Robolectric's setup (create, start, resume) and checks that its
 * support action bar shows the app_name string as its title.
 */
package com.mivorio.dev666623.app848985;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsWithItsTitle() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        assertEquals(launcher.getString(R.string.app_name), launcher.getSupportActionBar().getTitle().toString());
    }
}
