package com.mivorio.dev516441.app746246;

import android.content.Context;

/**
 * The app's own name, for texts such as the share text when nothing is playing.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's name (the manifest's label). */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from its string resource, or the app's label if nameResId is unset. */
    public static String getAppName(Context context, int nameResId) {
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
