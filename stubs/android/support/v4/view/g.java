// Stands in for android.support.v4.view.g, the shrunk name of the Android support library's
// MenuItemCompat, of which the app uses expandActionView (b) and collapseActionView (a).
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Shows and hides the progress of a menu item whose collapsible action view is a progress bar
 * (the refresh item of the options menu).
 */
public final class g {
    /** Shows the item's progress view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Hides the item's progress view again. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
