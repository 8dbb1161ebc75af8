package no.calvadex.mobile.model;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

/** Contains various utility functions for creating dates. */
public final class DateUtils {

    /**
     * Adds the given number of days to the specified date.
     *
     * @param date the date to add days to.
     * @param addDays the number of days to add to the specified date.
     * @return the resulting date.
     */
    public static Date addDays(Calendar date, int addDays) {
        // Works on a clone, so the caller's calendar is unchanged; a negative count goes back, and
        // month and year roll over as needed.
        final Calendar newDate = (Calendar) date.clone();
        newDate.add(Calendar.DATE, addDays);
        return newDate.getTime();
    }

    public static Date createDate(int day, int month, int year) {
        return createCalendar(day, month, year).getTime();
    }

    /**
     * month is zero-based as in Calendar.MONTH, so 0 means January. clear() zeroes the time
     * fields, so the result is midnight GMT.
     */
    public static Calendar createCalendar(int day, int month, int year) {
        final Calendar cal =
                Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return cal;
    }
}
