/*
 * A stateless formatter that turns a millisecond count into a clock-style duration.
 */
package com.mivorio.dev530702.app1074895;

import java.util.Locale;

/**
 * Formats milliseconds as m:ss, or h:mm:ss from an hour on; 0 or less is "0:00".
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        // E.g. 3,725,000 ms is 3725 s, giving "1:02:05"; 65,000 ms gives "1:05".
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
