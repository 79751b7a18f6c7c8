/*
 * Formats a seconds count as a clock string.
 */
package com.obdavex.common.utils;

/**
 * 时长显示
 */
public class DurationUtil {

    /**
     * 秒数 → "HH:mm:ss"（不足一小时为 "mm:ss"）；null 或负数为空串
     */
    public static String formatSeconds(Number seconds) {
        if (seconds == null || seconds.doubleValue() < 0) {
            return "";
        }
        // Rounds first: 3725.4 gives 3725, that is 1 h 2 m 5 s, so "01:02:05"; 59.6 rounds to 60
        // and gives "01:00".
        long total = Math.round(seconds.doubleValue());
        long h = total / 3600;
        long m = total % 3600 / 60;
        long s = total % 60;
        return h > 0 ? "%02d:%02d:%02d".formatted(h, m, s) : "%02d:%02d".formatted(m, s);
    }
}
