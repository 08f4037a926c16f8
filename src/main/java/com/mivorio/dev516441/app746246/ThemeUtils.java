package com.mivorio.dev516441.app746246;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme and layout values read from the app's resources.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Whether grids pick their column count from the available width. */
    public static boolean useAutoColumnCount(Context context) {
        return context.getResources().getBoolean(R.bool.use_auto_column_count);
    }

    /** The width in pixels that a grid of the requested column count is laid out for. */
    public static int getBaseGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.base_grid_width);
    }

    /** The style that a theme attribute such as R.attr.toolbar_theme names, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the style themeResId laid over its theme. */
    public static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of icons and text in the given theme (its colorControlNormal). */
    public static int getControlColor(Context themed) {
        return getColor(themed, R.attr.colorControlNormal, 0);
    }

    /** The accent colour of the given theme, or defaultColor if it has none. */
    public static int getAccentColor(Context themed, int defaultColor) {
        return getColor(themed, R.attr.colorAccent, defaultColor);
    }

    private static int getColor(Context themed, int attr, int defaultColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
