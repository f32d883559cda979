/*
 * Checks the scrim layouts at the root of the launcher and of a station screen. Each test finds
 * the layout, and assertDrawsTheScrim hands it insets through View's protected fitSystemWindows,
 * draws it onto a Canvas that keeps only rectangles painted in the scrim colour, and compares them
 * with the four bands worked out from the layout's size.
 */
package com.mivorio.dev666623.app848985;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The scrim layouts at the roots of the launcher and a station screen draw in the insets they are handed. */
@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest {

    @Test
    public void theLauncherRootDrawsTheScrimInItsInsets() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().visible().get();
        // The content frame's first child is the root of the layout the activity set, so its type
        // is the root's type.
        View root = ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof ScrimInsetsFrameLayout);
        // Left and right insets of 0 give empty side bands, such as Rect(0, 24, 0, h - 48), which
        // the layout must still paint for the list comparison to pass.
        assertDrawsTheScrim(root, new Rect(0, 24, 0, 48));
    }

    @Test
    public void aStationScreenAndItsControlsDrawTheScrimInTheirInsets() throws Exception {
        ScreenHost host = new ScreenHost();
        try {
            Activity screen = host.open(Radio242288.class, host.app.getString(R.string.Radio242288_activity_title)).get();
            // The screen's startup work ends here, not in the tests that follow.
            host.settle();
            View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(root instanceof ScrimInsetsLinearLayout);
            assertDrawsTheScrim(root, new Rect(0, 24, 0, 48));
            // The parent of the music controls is the layout checked here; its top inset is 0, so
            // the expected top band is Rect(0, 0, w, 0).
            View controls = (View) screen.findViewById(R.id.music_controls).getParent();
            assertTrue(controls instanceof ScrimInsetsRelativeLayout);
            assertDrawsTheScrim(controls, new Rect(16, 0, 16, 48));
        } finally {
            host.stop();
        }
    }

    /** Hands the layout the insets, draws it and compares the scrim bands it painted. */
    private static void assertDrawsTheScrim(View layout, Rect insets) throws Exception {
        java.lang.reflect.Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
        fit.setAccessible(true);
        // fitSystemWindows is protected on View, hence the reflection; the layout must return
        // true, meaning it took the insets.
        assertTrue((Boolean) fit.invoke(layout, insets));
        final int scrim = layout.getResources().getColor(R.color.scrim_inset);
        final List<Rect> bands = new ArrayList<Rect>();
        layout.draw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                if (paint.getColor() == scrim) {
                    bands.add(new Rect(r));
                }
            }
        });
        int w = layout.getWidth();
        int h = layout.getHeight();
        assertTrue(w > 0 && h > 0);
        List<Rect> expected = new ArrayList<Rect>();
        // Expected in drawing order: top, bottom, then the left and right bands between them; Rect
        // equality compares all four edges.
        expected.add(new Rect(0, 0, w, insets.top));
        expected.add(new Rect(0, h - insets.bottom, w, h));
        expected.add(new Rect(0, insets.top, insets.left, h - insets.bottom));
        expected.add(new Rect(w - insets.right, insets.top, w, h - insets.bottom));
        assertEquals(expected, bands);
    }
}
