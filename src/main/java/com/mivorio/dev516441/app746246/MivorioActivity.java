package com.mivorio.dev516441.app746246;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate builds the screen from the hooks: the content view, then the
 * action bar (shown when the toolbar is enabled, with Up when a parent screen is reachable). Once
 * the subclass has finished its own onCreate, the toolbar swatch and the delayed ad load follow.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /** Whether the screen shows the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that Up may lead to, the first reachable one wins. */
    public abstract String[] getParentClassNamesArray();

    /** Whether Up is shown (see ParentChecker). */
    protected abstract boolean isParentReachable();

    /** Whether the screen shows the detail of an item of another screen. */
    protected abstract boolean isDetailActivity();

    /** The screen's title, for the analytics service (not part of this app). */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind, for the analytics service (not part of this app). */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is built, with the toolbar's background colour and -1 for its
     * foreground, which the screen takes from R.attr.toolbar_theme (-1 for both without a toolbar).
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Called once the screen is built; subclasses load their ad here after calling super. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = -1;
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
            background = colors.getColor(0, -1);
            colors.recycle();
        }
        onToolbarSwatchReady(background, -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Creates the options menu the subclass has inflated; this base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, findParent(this));
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first of the activity's parent classes that exists and is declared in the manifest. */
    private static Class<?> findParent(Activity activity) {
        if (!(activity instanceof MivorioActivity)) return null;
        for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                return parent;
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                // not part of this build: try the next one
            }
        }
        return null;
    }

    /** Decides whether a screen can navigate Up to one of its parent classes. */
    public static class ParentChecker {

        /**
         * Whether one of the activity's parent classes exists and is declared in the manifest.
         * The screens pass their design family ("material"), the only one this app has, so it
         * does not narrow the choice.
         */
        public boolean isReachable(Activity activity, String family) {
            return findParent(activity) != null;
        }
    }
}
