package com.mivorio.dev804224.app945856;

import java.util.Locale;

/**
 * Player times as the screens show them: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(long millis) {
        long s = Math.max(millis, 0) / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
