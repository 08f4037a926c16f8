package com.mivorio.dev516441.app746246;

import java.util.Locale;

/**
 * Playback positions as clock text.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position in milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
