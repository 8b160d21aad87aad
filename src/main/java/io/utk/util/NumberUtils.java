/*
 * Formats and parses numbers for display: UTC timestamps to epoch milliseconds, counts to short
 * suffixed forms, byte counts to SI or binary units, and durations to words. It also offers
 * lenient integer parsing, an inclusive random integer and a power-of-two test. The methods are
 * independent static helpers with no shared state.
 */
package io.utk.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class NumberUtils {
    /* Timestamp conversion */
    public static long getMillisecondsFromTimestamp(String timestamp) {
        long milliseconds;
        try {
            // Text in the pattern yyyy-MM-dd HH:mm:ss is read as UTC; text that fails to parse
            // yields the current time instead of an error.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(timestamp);
            milliseconds = d.getTime();
        } catch(ParseException e) {
            milliseconds = System.currentTimeMillis();
        }
        return milliseconds;
    }

    /* Number conversion */
    public static String getHumanReadableCount(double n, int iteration) {
        String result;
        // Values below 500 are shown as the rounded whole number without a suffix, so 499.6
        // becomes "500".
        if (n < 500) {
            result = Long.toString(Math.round(n));
        } else {
            char[] suffixes = { 'k', 'm', 'b', 't' };
            // d is n in thousands truncated to one decimal: for 1234, (long) 1234 / 100 is 12 and
            // 12 / 10.0 is 1.2. At 1000 or more the call recurses with d and the next suffix, so
            // 1,500,000 becomes 1500.0 at 'k' and then 1.5 at 'm'.
            double d = ((long) n / 100) / 10.0;
            boolean isRound = (d * 10) %10 == 0;
            if (d < 1000) {
                String formatted = "";
                // A decimal is kept only for non-whole values up to 9.99: 1.2 gives "1.2k", while
                // 15.0 and 12.3 give "15k" and "12k", since (int) d * 10 / 10 reduces to the
                // truncated integer.
                if (d > 99.9 || isRound || (!isRound && d > 9.99)) {
                    formatted += (int) d * 10 / 10;
                } else {
                    formatted += d;
                }
                formatted += suffixes[iteration];
                result = formatted;
            } else {
                result = getHumanReadableCount(d, iteration + 1);
            }
        }
        return result;
    }

    public static String getHumanReadableCount(double n) {
        return getHumanReadableCount(n, 0);
    }

    public static String getHumanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of unit not above bytes: 1536 with si false gives exp 1, prefix
        // "Ki" and "1.5 KiB"; with si true, 1500 gives "1.5 kB". Values under one unit return
        // early as plain bytes.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String getHumanReadableDuration(long durationMilliseconds) {
        String result;
        // Zero and negative durations return "0 Seconds" at once.
        if(durationMilliseconds <= 0) {
            result = "0 Seconds";
        } else {
            // Each unit is taken off the remainder before the next is computed, so 90,061,000 ms
            // splits into 1 day, 1 hour, 1 minute and 1 second; leftover milliseconds are dropped.
            long days = TimeUnit.MILLISECONDS.toDays(durationMilliseconds);
            durationMilliseconds -= TimeUnit.DAYS.toMillis(days);
            long hours = TimeUnit.MILLISECONDS.toHours(durationMilliseconds);
            durationMilliseconds -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMilliseconds);
            durationMilliseconds -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(durationMilliseconds);

            StringBuilder sb = new StringBuilder(64);
            sb.append(days);
            sb.append(" Days ");
            sb.append(hours);
            sb.append(" Hours ");
            sb.append(minutes);
            sb.append(" Minutes ");
            sb.append(seconds);
            sb.append(" Seconds");

            // Zero days at the start, zero hours and zero minutes are cut out, but seconds always
            // stay: 61,000 ms gives "1 Minutes 1 Seconds" and 500 ms gives "0 Seconds". The
            // leading space in the hour and minute patterns stops " 10 Hours" from matching.
            result = sb.toString().replaceAll("^(0 Days)", "").replaceAll("( 0 Hours)", "").replaceAll("( 0 Minutes)", "").trim();
        }

        return result;
    }

    /* Various other */
    public static int parseInt(String string) {
        // Null, empty or non-integer text, including numbers outside the int range, gives 0.
        if(!TextUtils.isEmpty(string) && isInteger(string)) {
            return Integer.parseInt(string);
        }
        return 0;
    }

    public static int randInt(int min, int max) {
        // Both bounds are inclusive: randInt(1, 6) calls nextInt(6) and adds 1, giving 1 to 6.
        // When max is not above min, min is returned.
        if(max > min) {
            Random rand = new Random();
            return rand.nextInt((max - min) + 1) + min;
        } else {
            return min;
        }
    }

    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    public static boolean isLong(String s) {
        try {
            Long.parseLong(s);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    public static boolean isPower2(int i) {
        // -i & i keeps only the lowest set bit of i, so the result equals i only when i has at
        // most one bit set: 8 & -8 is 8, true, while 12 & -12 is 4, false.
        return(-i & i) == i;
    }
}
