/*
 * A static formatter for playback positions and durations given in milliseconds.
 */
package com.solrivio.nabimp3;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats milliseconds as minutes and two-digit seconds, for example 75000 gives "1:15".
     * Minutes are not split into hours, so an hour and a half reads "90:00".
     */
    static String format(int millis) {
        // Integer division drops any fractional second, so 75999 still reads 1:15.
        int seconds = millis / 1000;
        // Locale.US keeps the digits ASCII in every locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
