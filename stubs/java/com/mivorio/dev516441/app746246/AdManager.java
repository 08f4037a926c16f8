/*
 * Stand-in for the ad service (not rebuilt, not the real one): it loads no ads and leaves the
 * screens' ad slot (contentAdLayout) empty.
 */
package com.mivorio.dev516441.app746246;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into adLayout; the slot stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would fetch a fresh ad for the slots already loaded; there are none. */
    public static void refresh() {
    }
}
