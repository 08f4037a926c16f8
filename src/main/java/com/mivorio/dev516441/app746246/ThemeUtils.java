package com.mivorio.dev516441.app746246;

import android.content.Context;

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
}
