// Stands in for android.support.v4.content.ContextCompat of the Android support library.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/** Context calls that differ between Android versions. */
public final class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // The library throws IllegalArgumentException for a null permission; this stub doesn't.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Foreground services exist from Android 8 (API 26); before that a plain start does the same. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
