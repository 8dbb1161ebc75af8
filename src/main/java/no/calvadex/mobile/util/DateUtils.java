/*
 * Holds date checks and calendar helpers as static methods on the DateCalculations holder, reached
 * through the shared instance. The weekend and holiday checks read the current time in the device
 * zone. The holiday check builds the year's fixed and Easter-based holidays and compares them by
 * day of year, and isAdultWorkday combines both checks with the hour in Oslo. The remaining
 * helpers build Calendars in a given zone, or count and step days across Oslo midnights.
 */
package no.calvadex.mobile.util;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import no.calvadex.mobile.i.datetime.OsloTimeKt;

public final class DateUtils {
    /**
     * DateCalculations has only a private constructor, so this is the one shared holder object.
     */
    public static final DateCalculations instance = new DateCalculations();

    public static final class DateCalculations {
        private DateCalculations() {
        }

        public static boolean isWeekend() {
            Calendar now = Calendar.getInstance();
            int day = now.get(Calendar.DAY_OF_WEEK);
            return (day == Calendar.SATURDAY || day == Calendar.SUNDAY);
        }

        /**
         * Returns true when today, in the device zone, is any listed holiday, not only an Easter
         * one. The fixed dates pass zero-based months. Easter Sunday is computed with integer
         * arithmetic for the current year.
         */
        public static boolean isEasterHoliday() {
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);

            List<Date> holidays = new ArrayList<>();
            int addDays;
            // Holidays not in calculation
            holidays.add(no.calvadex.mobile.model.DateUtils.createDate(1, 0, year));
            holidays.add(no.calvadex.mobile.model.DateUtils.createDate(1, 4, year));
            holidays.add(no.calvadex.mobile.model.DateUtils.createDate(17, 4, year));
            holidays.add(no.calvadex.mobile.model.DateUtils.createDate(25, 11, year));
            holidays.add(no.calvadex.mobile.model.DateUtils.createDate(26, 11, year));

            // calculate easter

            int a = year % 19;
            int b = year / 100;
            int c = year % 100;
            int d = b / 4;
            int e = b % 4;
            int f = (b + 8) / 25;
            int g = (b - f + 1) / 3;
            int h = (19 * a + b - d - g + 15) % 30;
            int i = c / 4;
            int k = c % 4;
            int l = (32 + 2 * e + 2 * i - h - k) % 7;
            int m = (a + 11 * h + 22 * l) / 451;
            // month comes out 3 for March or 4 for April, and day comes out between 1 and 31;
            // month is passed minus one to match the zero-based months of the fixed dates.
            int month = (h + l - 7 * m + 114) / 31;
            int day = ((h + l - 7 * m + 114) % 31) + 1;

            Calendar easter = no.calvadex.mobile.model.DateUtils.createCalendar(day, month - 1, year);
            // Offsets from Easter Sunday: -7 Palm Sunday, -3 Maundy Thursday, -2 Good Friday, +1
            // Easter Monday, +39 Ascension, +49 Pentecost, +50 Whit Monday.
            addDays = -7;
            holidays.add(no.calvadex.mobile.model.DateUtils.addDays(easter, addDays));
            addDays = -3;
            holidays.add(no.calvadex.mobile.model.DateUtils.addDays(easter, addDays));
            addDays = -2;
            holidays.add(no.calvadex.mobile.model.DateUtils.addDays(easter, addDays));
            holidays.add(easter.getTime());
            addDays = 1;
            holidays.add(no.calvadex.mobile.model.DateUtils.addDays(easter, addDays));
            addDays = 39;
            holidays.add(no.calvadex.mobile.model.DateUtils.addDays(easter, addDays));
            addDays = 49;
            holidays.add(no.calvadex.mobile.model.DateUtils.addDays(easter, addDays));
            addDays = 50;
            holidays.add(no.calvadex.mobile.model.DateUtils.addDays(easter, addDays));

            // compare all holidays
            Collections.sort(holidays);
            Calendar temp = Calendar.getInstance();
            int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
            for (Date aHolidays : holidays) {
                temp.setTime(aHolidays);
                // Only the day of year is compared. That is enough because every holiday is built
                // for the current year.
                if (dayOfYear == temp.get(Calendar.DAY_OF_YEAR)) {
                    return true;
                }
            }

            return false;
        }

        // Not a weekend or holiday, and the current hour is 18 or later
        public static boolean isAdultWorkday() {
            return !isWeekend() && !isEasterHoliday() && OsloTimeKt.nowInOslo().getHour() >= 18;
        }

        @NonNull
        /** The ticket view's name for calendarForMillis. */
        public static Calendar newInstance(long millisUtc) {
            return calendarForMillis(millisUtc);
        }

        /**
         * The earliest time a valid ticket can be ended: the coming midnight in Oslo, or the
         * ticket's own expiration if that comes first.
         */
        public static Calendar earliestEndTime(long expirationMs) {
            // Midnight is found in the Oslo zone by clearing the time fields of the current moment
            // and adding one day; the returned Calendar is still in the device zone, through
            // calendarForMillis.
            Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("Europe/Oslo"));
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            midnight.add(Calendar.DAY_OF_MONTH, 1);
            return calendarForMillis(Math.min(midnight.getTimeInMillis(), expirationMs));
        }

        public static Calendar calendarForMillis(long millisUtc) {
            TimeZone timeZone = TimeZone.getDefault();
            return calendarForMillisInZone(millisUtc, timeZone);
        }

        @NonNull
        public static Calendar calendarForMillisInZone(long millis, @NonNull TimeZone timezone) {
            Calendar calendar = Calendar.getInstance(timezone);
            calendar.setTimeInMillis(millis);

            return calendar;
        }

        /**
         * Truncates both instants to their Oslo midnights and divides the distance by a nominal
         * 24-hour day. The argument order does not matter because of the absolute value.
         */
        public static int daysBetween(long startTimeMs, long endTimeMs) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(DateFormats.osloTimeZone);
            cal.setTimeInMillis(startTimeMs);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeZone(DateFormats.osloTimeZone);
            cal2.setTimeInMillis(endTimeMs);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal2.set(Calendar.HOUR_OF_DAY, 0);
            cal2.set(Calendar.MINUTE, 0);
            cal2.set(Calendar.SECOND, 0);
            cal2.set(Calendar.MILLISECOND, 0);
            // Rounding absorbs days of 23 or 25 hours: from 22:00 to 01:00 the next day across a
            // spring switch, the midnights are 23 hours apart, 23/24 rounds to 1.
            return (int) Math.round(Math.abs(cal2.getTimeInMillis() - cal.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
        }

        public static long nextDayMillis(long currentTimeMs) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(currentTimeMs);
            // Adding one DATE in the device zone keeps the wall-clock time, so across a
            // daylight-saving switch the step is 23 or 25 hours, not a fixed 24.
            cal.add(Calendar.DATE, 1);
            currentTimeMs = cal.getTimeInMillis();
            return currentTimeMs;
        }
    }
}
