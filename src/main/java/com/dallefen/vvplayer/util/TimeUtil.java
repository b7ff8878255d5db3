/*
 * Small time helpers: a sleep that keeps the interrupt, and two formatters, one for timestamps and
 * one for durations.
 */
package com.dallefen.vvplayer.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    // 毫秒时间戳转为 "yyyy-MM-dd HH:mm:ss"
    public static String timestampToDate(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(millis));
    }

    // 秒数转为 "HH:mm:ss"，例如 3725 -> "01:02:05"
    public static String durationToString(int seconds) {
        // Hours are not wrapped at 24, so 90000 gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
