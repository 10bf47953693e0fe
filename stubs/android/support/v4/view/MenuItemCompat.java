// Stands in for the Android support library's MenuItemCompat, of which the app uses
// expandActionView and collapseActionView.
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Shows and hides the progress of a menu item whose collapsible action view is a progress bar
 * (the refresh item of the options menu).
 */
public final class MenuItemCompat {
    /** Shows the item's progress view. */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /** Hides the item's progress view again. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
