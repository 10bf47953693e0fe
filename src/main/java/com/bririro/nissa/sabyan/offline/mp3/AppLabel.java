package com.bririro.nissa.sabyan.offline.mp3;

import android.content.Context;

/** The application's label, used when there is nothing else to share. */
final class AppLabel {
    /** The string resource of the application's label. */
    static int getLabelRes(Context context) {
        // The id of the manifest label's string resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the label resource from getLabelRes. */
    static String getLabel(Context context, int labelRes) {
        // labelRes must name a real string resource, or getString throws.
        return context.getString(labelRes);
    }
}
