package com.mivorio.dev666623.app848985;

import android.content.Context;

/** Theme and layout values that the screens and views read from the app's resources. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Whether grids widen their column count to fit the screen. */
    public static boolean useFlexibleColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_flexible_columns);
    }

    /** The width, in pixels, that a grid's starting column count fills. */
    public static int getBaseWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.base_width);
    }
}
