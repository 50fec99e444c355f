/*
 * Formats millisecond times as minutes and seconds for display; Locale.US keeps the digits ASCII
 * whatever the device's locale.
 */
package com.ixrolix.music.smratdev;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss": 75000 gives "1:15". */
    static String format(int milliseconds) {
        // Negative times show as 0:00 and part seconds drop, so 1999 gives "0:01"; minutes never
        // roll into hours, so 3600000 gives "60:00".
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
