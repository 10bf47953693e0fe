// Stands in for android.support.v4.app.ActivityCompat of the Android support library.
package android.support.v4.app;

import android.app.Activity;

/**
 * Runtime permission calls. Below Android 6 (API 23) permissions are granted at install, so
 * checkSelfPermission never reports a denial and these are reached only on API 23 and up.
 */
public final class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No API level check, unlike the library.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
