/*
 * Base screen that, in onCreate, sets the content through the subclass hook and then shows or
 * hides the action bar. In onPostCreate it resolves the toolbar colours from the theme and hands
 * them to the subclass, and after the first resume it calls onDelayedAdLoad once. Up navigation
 * relies on getParentClassNamesArray: ParentNavigation.findParent picks the first name the package
 * manager knows, and onOptionsItemSelected starts that screen with the stack above it cleared.
 */
package com.mivorio.dev530702.app1074895;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content through the setContentView() hook, uses
 * the window's action bar as the toolbar, offers Up navigation to a parent screen, and tells the
 * screen its toolbar colours once its content exists and when to load its ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Finds the parent screen of an activity among its parent class names.
     */
    public static class ParentNavigation {
        /**
         * True when one of the activity's parent class names is a screen of this app.
         */
        public boolean isReachable(Activity activity, String theme) {
            return activity instanceof MivorioActivity && findParent((MivorioActivity) activity) != null;
        }

        /**
         * Tries the names in order and returns the first one registered as an activity of this
         * package. It returns null when the array is empty or no name is found.
         */
        static String findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }
    }

    /**
     * Held per instance, so a recreated screen calls onDelayedAdLoad again.
     */
    private boolean adLoaded;

    /**
     * The toolbar's background and title colours; -1 stands for no colour.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int titleColor);

    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once, when the screen is first shown.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * The screen's own items are already in the menu; the flag asks for this base's items, of
     * which it has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null for a theme without an action bar, and then both
        // branches are skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when the subclass says the parent is reachable; the base
                // default is false.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar theme (id 0) the title colour is -1, meaning no colour. Otherwise it
        // is the foreground colour of a context themed with that toolbar theme.
        int titleColor = toolbarTheme != 0
                ? ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), titleColor);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs on every resume, and the flag limits the ad hook to the first one.
        if (!adLoaded) {
            adLoaded = true;
            onDelayedAdLoad();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentNavigation.findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back an existing parent instance instead of stacking a new one,
                // and finish() drops this screen as well.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and Up when no parent is reachable, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
