/*
 * Robolectric tests that launch each screen through Host and check it at rest and its row layout.
 * The first test builds the expected text from the screen's own resources, looked up by name, and
 * compares it with what Host.describe reports. The second test measures the first row's icon
 * before and after it gets a drawable wider than it is tall.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void eachScreenOpensThroughItsLauncherEntryWithItsRowsAndIdleControls() throws Exception {
        Host host = new Host();
        // Each name is both the screen to launch and the prefix of its string and array resources.
        for (String name : new String[] {"Audio320807", "Audio320816", "Audio320832"}) {
            Activity screen = host.launch(name).get();
            String[] titles = array(screen, name + "_track_titles");
            String[] descriptions = array(screen, name + "_track_descriptions");
            StringBuilder expected = new StringBuilder("title: ").append(screen.getString(
                    screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName())));
            for (int row = 0; row < titles.length; row++) {
                // Only row 0 carries " [Stopped]"; no other row shows a state while nothing has
                // played.
                expected.append("\nrow ").append(row).append(": [").append(titles[row]).append("] [")
                        .append(descriptions[row]).append(']').append(row == 0 ? " [Stopped]" : "");
            }
            // Idle controls: the no_track text, a zero time of 0:00 / 0:00, and the play button
            // shown.
            expected.append("\ntrack: ").append(screen.getString(R.string.no_track))
                    .append("\ntime: 0:00 / 0:00\nshows: play\n");
            assertEquals(expected.toString(), Host.describe(screen));
        }
    }

    private static String[] array(Activity screen, String name) {
        // getIdentifier gives 0 for an unknown name, so a missing array makes getStringArray throw
        // rather than return an empty array.
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name, "array", screen.getPackageName()));
    }

    @Test
    public void rowIconKeepsItsWidthAndTakesItsHeightFromTheDrawable() throws Exception {
        Activity screen = new Host().launch("Audio320807").get();
        ViewGroup row = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        AspectRatioImageView icon = row.findViewById(R.id.row_icon);
        // 48 dp in pixels, rounded; at density 1.0 this is 48.
        int width = Math.round(48 * screen.getResources().getDisplayMetrics().density);
        assertEquals(width, icon.getMeasuredWidth());
        assertEquals(width, icon.getMeasuredHeight());

        ShapeDrawable wide = new ShapeDrawable();
        wide.setIntrinsicWidth(200);
        wide.setIntrinsicHeight(100);
        icon.setImageDrawable(wide);
        // Remeasures at an exact width of 1000 and an unspecified height, so the icon's height
        // comes only from the drawable.
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(width, icon.getMeasuredWidth());
        // Height follows the drawable's 100/200 ratio, rounded half up: a width of 48 gives 48 *
        // 0.5 + 0.5 = 24.5, cast to 24.
        assertEquals((int) (width * 100 / 200.0 + 0.5), icon.getMeasuredHeight());
    }
}
