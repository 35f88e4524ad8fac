package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class FormatUtils {
    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** Fills format with the two sizes, for example "1.2 MB of 30 MB". */
    public static String formatDownloadProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, progressBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    public static String formatDownloadedSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Bytes as a ProgressBar value, in KiB so that large files fit an int. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
