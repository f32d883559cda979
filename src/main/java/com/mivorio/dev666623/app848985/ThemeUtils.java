package com.mivorio.dev666623.app848985;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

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

    /** The style that a theme attribute (such as R.attr.toolbar_theme) names, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The app's theme with the given style laid over it. */
    public static Resources.Theme loadTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour: what shows on the theme's background. */
    public static int primaryColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the given colour where the theme has none. */
    public static int tint(Resources.Theme theme, int color) {
        return color(theme, android.R.attr.textColorSecondary, color);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
