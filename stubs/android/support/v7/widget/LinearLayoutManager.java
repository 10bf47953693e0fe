// Stands in for android.support.v7.widget.LinearLayoutManager of the Android support library.
package android.support.v7.widget;

import android.content.Context;

/**
 * The vertical layout of a RecyclerView. The stand-in RecyclerView shows its rows from the first
 * one and does not scroll, so the first row is the first one shown.
 */
public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** The view does not scroll, so there is nothing to do. */
    public void scrollToPosition(int position) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        // Ignores visibility, unlike the library.
        return recyclerView != null && recyclerView.getChildCount() > 0 ? 0 : RecyclerView.NO_POSITION;
    }
}
