package com.bririro.nissa.sabyan.offline.mp3;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour up. Negative times give "0:00".
 */
public final class TimeFormat {
    static String format(int ms) {
        // 3,725,000 ms is 3725 s, giving "1:02:05"; 59,999 ms truncates to "0:59".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
