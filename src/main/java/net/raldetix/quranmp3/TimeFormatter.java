package net.raldetix.quranmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for the time labels and the download progress. Times on the seek bar are milliseconds;
 * only AudioItem.duration is in seconds.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on. Zero and negative values (-1 means none) give "0:00".
     */
    static String formatMillis(int ms) {
        return format(ms);
    }

    static String formatSeconds(int s) {
        return format(s * 1000L);
    }

    private static String format(long ms) {
        if (ms <= 0) {
            return "0:00";
        }
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        s = s % 60;

        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * The pattern takes the done size as %1$s and the total size as %2$s.
     */
    static String formatDownloadProgress(Context c, long done, long total, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(c, done),
                Formatter.formatShortFileSize(c, total));
    }

    /**
     * The pattern takes the done size as %1$s.
     */
    static String formatDownloadSize(Context c, long done, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(c, done));
    }

    /**
     * Bytes as KiB for a progress bar, which takes ints. Progress and max are scaled alike, so
     * the ratio is kept.
     */
    static int scaleBytes(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, bytes) / 1024);
    }

}
