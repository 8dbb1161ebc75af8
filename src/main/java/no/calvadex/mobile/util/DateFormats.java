/*
 * Formats and parses times for display and transport. Display methods build a SimpleDateFormat per
 * call, set to the Europe/Oslo zone, so the output shows Oslo wall-clock time whatever the device
 * zone is. ISO timestamps are parsed and written through shared static formats. currentOsloMillis
 * and toUtcMillis shift epoch millis by the Oslo offset and back. formatDuration and
 * buildDatePattern assemble text and patterns from string resources and the device's time pattern.
 */
package no.calvadex.mobile.util;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import no.akt.aktbillett.R;

public final class DateFormats {
    public static final TimeZone osloTimeZone = TimeZone.getTimeZone("Europe/Oslo");
    /** The name PickDateFragment uses for osloTimeZone. */
    public static final TimeZone OSLO_TIME_ZONE = osloTimeZone;
    /**
     * Matches timestamps with milliseconds and a numeric offset such as +0100.
     */
    private static final SimpleDateFormat isoOffsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locales.UK_LOCALE);
    /**
     * The trailing Z is a literal here, so the zone has to be set to UTC in the static block;
     * without it, times would be read and written in the device zone.
     */
    private static final SimpleDateFormat isoZuluFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locales.UK_LOCALE);
    static {
        isoZuluFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * The offset is required by the pattern, but parseIsoDateTime returns a LocalDateTime, which
     * keeps only the wall-clock fields and drops the offset.
     */
    private static final org.threeten.bp.format.DateTimeFormatter isoOffsetParser = org.threeten.bp.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXXX");

    @NonNull
    public static String formatDateTime(long millisOslo, boolean includeDayOfWeek) {
        Locale safeLocale = Locales.getSafeLocale();
        // The weekday name follows Locales.getSafeLocale; the numeric part is fixed, for example
        // "dd.MM.yyyy HH:mm:ss".
        SimpleDateFormat format = new SimpleDateFormat(includeDayOfWeek ? "EEEE dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm:ss", safeLocale);
        format.setTimeZone(osloTimeZone);
        return format.format(millisOslo);
    }

    @NonNull
    public static String formatDate(long millisOslo) {
        Locale locale = Locales.getSafeLocale();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
        dateFormat.setTimeZone(osloTimeZone);

        return dateFormat.format(millisOslo);
    }

    @NonNull
    public static String formatDateAndTime(long millisOslo, Context context) {
        return formatDateTimeParts(millisOslo, false, true, true, context);
    }

    @NonNull
    public static String formatDateNoTime(long millisOslo, Context context) {
        return formatDateTimeParts(millisOslo, false, true, false, context);
    }

    @NonNull
    public static String formatTimeOnly(long millisOslo, Context context) {
        return formatDateTimeParts(millisOslo, false, false, true, context);
    }

    @NonNull
    /** The ticket view's names: a calendar's date, and formatDateTimeParts. */
    public static String formatDate(java.util.Calendar calendar) {
        return formatDate(calendar.getTimeInMillis());
    }

    public static String formatDateTime(long millisOslo, boolean includeDayOfWeek,
                                        boolean includeDate, boolean includeTime, Context context) {
        return formatDateTimeParts(millisOslo, includeDayOfWeek, includeDate, includeTime, context);
    }

    /**
     * Builds a pattern from the requested parts, joined by single spaces, and formats the instant
     * in Oslo time. With the weekday the date gets a year ("EEEE dd. MMMM yyyy"); without it, only
     * "dd. MMMM". If every flag is false, the pattern is empty and so is the result.
     */
    @NonNull
    public static String formatDateTimeParts(long millisOslo, boolean includeDayOfWeek,
                                                   boolean includeDate, boolean includeTime, Context context) {
        StringBuilder dateFormat = new StringBuilder();
        if (includeDayOfWeek) {
            dateFormat.append("EEEE");
        }

        Locale locale = Locales.getSafeLocale();
        if (includeDate) {
            if (dateFormat.length() != 0) {
                dateFormat.append(" ");
            }
            dateFormat.append(includeDayOfWeek ? "dd. MMMM yyyy" : "dd. MMMM");
        }
        if (includeTime) {
            if (dateFormat.length() != 0) {
                dateFormat.append(" ");
            }

            // The time part comes from the device's time format, so it follows the 12- or 24-hour
            // setting, for example "HH:mm" giving "dd. MMMM HH:mm".
            String timePattern = ((SimpleDateFormat) DateFormat.getTimeFormat(context)).toPattern();
            dateFormat.append(timePattern);
        }

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateFormat.toString(), locale);
        dateTimeFormat.setTimeZone(osloTimeZone);

        return dateTimeFormat.format(millisOslo);
    }

    @NonNull
    public static String formatWeekdayName(long millisOslo) {
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEEE", Locales.getSafeLocale());
        dateTimeFormat.setTimeZone(osloTimeZone);
        return dateTimeFormat.format(millisOslo);
    }

    /**
     * Returns epoch millis shifted forward by the current Oslo offset, so reading the value as UTC
     * shows Oslo wall-clock time.
     */
    public static long currentOsloMillis() {
        return currentMillisInZone(osloTimeZone);
    }

    @SuppressWarnings("SameParameterValue")
    private static long currentMillisInZone(TimeZone timeZone) {
        Calendar cal;
        try {
            // If building the UTC calendar throws NumberFormatException, a hand-made zero-offset
            // zone is used instead.
            cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        } catch (NumberFormatException e) {
            cal = Calendar.getInstance(new SimpleTimeZone(0, "UTC"));
        }
        // The offset is taken at the real current instant, so it includes daylight saving: at
        // 12:00 UTC with a one-hour offset, the result reads as 13:00 UTC.
        cal.add(Calendar.MILLISECOND, timeZone.getOffset(System.currentTimeMillis()));
        return cal.getTimeInMillis();
    }

    public static long toUtcMillis(long time) {
        TimeZone timeZone = osloTimeZone;
        // Subtracts the Oslo offset that applies at the given value, undoing the shift made by
        // currentOsloMillis: a value reading 13:00 with a one-hour offset becomes 12:00.
        return time - timeZone.getOffset(time);
    }

    public static String formatMonthYear(long millis) {
        // Two-digit month and year with US digits, as in "03/27".
        SimpleDateFormat format = new SimpleDateFormat("MM/yy", Locale.US);
        format.setTimeZone(osloTimeZone);
        return format.format(millis);
    }

    public static Long parseIsoTimestamp(String isoTimestamp) {
        try {
            // The first format requires milliseconds and a numeric offset, so a string like
            // "...T10:00:00Z" fails here and falls through to the Zulu format; null is returned
            // when neither fits.
            return isoOffsetFormat.parse(isoTimestamp).getTime();
        } catch (ParseException e) {
            try {
                return isoZuluFormat.parse(isoTimestamp).getTime();
            } catch (ParseException e2) {
                return null;
            }
        }
    }

    public static String formatIsoTimestamp(Long timestamp) {
        if (timestamp == null) {
            return null;
        }
        // Zero is treated like null, so an unset timestamp gives no string.
        if (timestamp == 0L) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        // Written in UTC with a literal Z and whole seconds; the milliseconds are dropped.
        return isoZuluFormat.format(calendar.getTime());
    }

    /**
     * Hours appear only when positive, using the plural resource; minutes appear when non-zero.
     * For 1 hour 30 minutes the result is the hours text, then "30 ", then the short minutes
     * label. Zero for both gives an empty builder, and hours alone leave a trailing space.
     */
    public static StringBuilder formatDuration(Context context, int hours, int minutes) {
        StringBuilder duration = new StringBuilder();
        if (hours > 0) {
            duration.append(context.getResources().getQuantityString(R.plurals.x_hours, hours, hours));
            duration.append(" ");
        }
        if (minutes != 0) {
            duration.append(minutes);
            duration.append(" ");
            duration.append(context.getString(R.string.minutes_short));
        }
        return duration;
    }

    public static org.threeten.bp.LocalDateTime parseIsoDateTime(String time) {
        try {
            // Any parse failure, including a null or wrongly shaped string, gives null instead of
            // an exception.
            return org.threeten.bp.LocalDateTime.parse(time, isoOffsetParser);
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    public static String buildDatePattern(Context context, boolean includeDate, boolean includeTime) {
        StringBuilder dateFormat = new StringBuilder();
        if (includeDate) {
            dateFormat.append("dd. MMMM");
        }
        if (includeTime) {
            if (includeDate) {
                dateFormat.append(" ");
            }
            String timePattern = ((SimpleDateFormat) DateFormat.getTimeFormat(context)).toPattern();
            dateFormat.append(timePattern);
        }

        return dateFormat.toString();
    }
}
