package com.bririro.nissa.sabyan.offline.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads resource ids and colours from themes. */
final class ThemeUtils {
    /** The resource id the context's theme gives the attribute, or 0 when it is not set. */
    static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs follows references to the final value, and resourceId stays 0 when that
        // value is inline rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style (a theme overlay) applied on top. */
    static Resources.Theme obtainThemeStyle(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copies the current theme first so the style goes on top of it, not on an empty theme;
        // force=true then overrides attributes already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour, or the screens' default control colour when unset. */
    static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's secondary text colour, or the fallback when unset. */
    static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour the context's theme gives the attribute, or 0 when it is not set. */
    static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /** A colour attribute; for a colour state list, its default colour. */
    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        // For a colour state list this gives its default colour.
        int color = a.getColor(0, fallback);
        // Read before recycling, since the array must not be used afterwards.
        a.recycle();
        return color;
    }
}
