/*
 * Turns a millisecond count into a clock-style duration string for display.
 */
package com.bradator.badbunnynewsongs;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** 75000 ms gives "1:15"; an hour or more gives "1:02:05". Negative times show as 0:00. */
    static String formatTime(int ms) {
        // Integer division drops partial seconds, so 1999 ms shows as 0:01.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        // The modulo keeps minutes below 60 once hours are shown.
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
