/*
 * Static helpers that turn milliseconds, seconds and byte counts into display text, using US
 * digits for times and Formatter sizes for bytes. They also scale byte counts into the int range a
 * progress bar takes.
 */
package com.mivorio.dev381207.app648057;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play positions, durations and download progress, and the scale of progress bars.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param millis position or length in milliseconds
     * @return "m:ss", or "h:mm:ss" from an hour on
     */
    public static String formatMillis(final long millis) {
        // Truncates to whole seconds, so 1999 ms gives "0:01".
        return formatSeconds(millis / 1000);
    }

    /**
     * @param seconds length in seconds, e.g. AudioItem.duration
     * @return "m:ss", or "h:mm:ss" from an hour on
     */
    public static String formatSeconds(final long seconds) {
        // Negative lengths show as "0:00".
        final long total = Math.max(0, seconds);
        final long hours = total / 3600;
        // 3725 seconds gives 1 hour, 2 minutes and 5 seconds, formatted as "1:02:05"; 125 seconds
        // gives "2:05".
        final long minutes = (total / 60) % 60;
        final long secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * @param pattern text with one %s for the size, e.g. R.string.downloading_x_bytesize
     * @return the pattern with bytes as a size such as "1.2 MB"
     */
    public static String formatBytes(final Context context, final long bytes, final String pattern) {
        // The pattern is formatted in the default locale, unlike the times.
        return String.format(pattern, Formatter.formatFileSize(context, bytes));
    }

    /**
     * @param pattern text with two %s, the bytes done and the total, e.g.
     * R.string.downloading_x_of_y_bytesize
     * @return the pattern with both as sizes
     */
    public static String formatByteProgress(final Context context, final long bytes, final long total,
            final String pattern) {
        return String.format(pattern, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
    }

    /**
     * A progress bar takes ints; byte counts are given to it in kilobytes.
     *
     * @return bytes / 1024, at most Integer.MAX_VALUE
     */
    public static int toProgressUnits(final long bytes) {
        // Integer division, so 307200 bytes give 300 and 1023 bytes give 0; negative counts give
        // 0.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, bytes / 1024));
    }
}
