package com.bravivik.presto.pcl;

import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers for database timestamps, HTTP dates and the device's time zone.
 */
public class DateUtils {
    // SQLite's current_timestamp form; always UTC
    private static final String DB_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    // RFC 1123, as HTTP headers such as If-Modified-Since want it
    private static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * Reads a database timestamp ("yyyy-MM-dd HH:mm:ss", UTC). Returns null when the text is
     * null or can't be read.
     */
    public static Date parseDBTimestamp(String timestamp) {
        if (timestamp == null)
            return null;

        // A new formatter per call, because SimpleDateFormat is not safe to share between threads.
        SimpleDateFormat format = new SimpleDateFormat(DB_TIMESTAMP_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient: an out-of-range field, such as month 13, fails instead of rolling over.
        format.setLenient(false);
        try {
            // parse(String) ignores text after the seconds, so fractional seconds are accepted and
            // dropped.
            return format.parse(timestamp.trim());
        } catch (ParseException e) {
            Log.d("PrestoTag.CL", "could not parse db timestamp '" + timestamp + "'");
            return null;
        }
    }

    /**
     * Gives a database timestamp (UTC) in the same "yyyy-MM-dd HH:mm:ss" form, in the device's
     * local time. Text that can't be read is returned as it is.
     */
    public static String convertDBTimestampToLocalTime(String timestamp) {
        Date date = parseDBTimestamp(timestamp);
        if (date == null)
            return timestamp;

        SimpleDateFormat format = new SimpleDateFormat(DB_TIMESTAMP_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * The file's last modified time as an HTTP date, e.g. "Tue, 15 Nov 1994 08:12:31 GMT".
     */
    public static String getFormattedModifiedDate(File file) {
        SimpleDateFormat format = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        // A missing file has lastModified 0, so it gives the epoch.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(file.lastModified()));
    }

    /**
     * The device's current offset from UTC (daylight saving included) as "+HH:MM" or "-HH:MM",
     * e.g. "-05:00" or "+05:30".
     */
    public static String getTimezoneOffset() {
        // Examples: -18000000 ms is 300 minutes, giving "-05:00"; 19800000 ms is 330 minutes,
        // giving "+05:30". Taking abs before dividing keeps -12600000 as "-03:30".
        int offsetMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        int offsetMinutes = Math.abs(offsetMillis) / 60000;
        return String.format(Locale.US, "%s%02d:%02d",
                offsetMillis >= 0 ? "+" : "-", offsetMinutes / 60, offsetMinutes % 60);
    }
}
