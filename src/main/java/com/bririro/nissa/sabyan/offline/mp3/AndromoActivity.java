package com.bririro.nissa.sabyan.offline.mp3;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It sets the screen's layout and sets up the window's action bar,
 * which serves as the toolbar.
 */
public abstract class AndromoActivity extends Activity {

    /** True when the screen has a parent screen that the up button leads back to. */
    protected abstract boolean isParentReachable();

    /**
     * Unlike isParentReachable, not read anywhere in this class.
     */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the screens that are this screen's parents. */
    public abstract String[] getParentClassNamesArray();

    /** False hides the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; onCreate calls it first. */
    protected abstract void setContentView();

    /**
     * Defaults to false; a screen overrides it to return true.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set after super and before getActionBar, so the action bar is looked up on
        // the window that holds the screen's own layout.
        super.onCreate(savedInstanceState);
        setContentView();

        // Null when the theme has no action bar; then neither the up button nor hiding is applied.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow is shown only when a parent screen can be reached.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when colours for the toolbar are known: the background colour and the colour of
     * text and icons on it, each -1 when unknown.
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    /** Ends the screens' onCreateOptionsMenu(Menu) after they have filled the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean defaultItems) {
        // The inflater and defaultItems are not read here; the result is Activity's own for the
        // menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Up (home) goes back to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whatever screen is below this one in the task, which need not
            // be one of the parent classes.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called by the ad service when ads whose loading was put off may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** The object to keep across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform keeps whatever the custom hook returns; the default null keeps nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    /** Tells whether a screen has a parent screen. */
    public static class ParentChecker {
        /** True when the screen's parent class names name a class. */
        public boolean check(AndromoActivity activity, String style) {
            // An empty array, or one holding only empty names, gives false; the first non-empty
            // name ends the loop.
            for (String name : activity.getParentClassNamesArray()) {
                if (name.length() > 0) {
                    return true;
                }
            }
            return false;
        }
    }
}
