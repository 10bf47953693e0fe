// Stands in for the ad service: it loads no ads and hides the ad container.
package com.bririro.nissa.sabyan.offline.mp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Content ads of a screen. */
final class AdManager {
    /** Loads nothing; the container, if the layout has one, is hidden so it takes no space. */
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Called when a screen restarts; there is no ad state to reset. */
    static void reset() {
    }
}
