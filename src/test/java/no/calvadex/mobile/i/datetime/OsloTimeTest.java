/*
 * Checks the app's conversions between UTC epoch millis and Oslo wall-clock time at one winter and
 * one summer instant, so both offsets are covered. Some tests change the JVM default zone;
 * restoreZone puts back the zone captured when the test instance was created, so later tests see
 * the original device zone.
 */
package no.calvadex.mobile.i.datetime;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import no.calvadex.mobile.util.DateFormats;
import org.junit.After;
import org.junit.Test;
import org.threeten.bp.LocalDateTime;

/** Oslo wall-clock conversions, in winter (UTC+1) and summer (UTC+2), whatever the device zone. */
public class OsloTimeTest {
    private static final long WINTER_UTC = 1579087800000L; // 2020-01-15T11:30:00Z
    private static final long SUMMER_UTC = 1592220600000L; // 2020-06-15T11:30:00Z
    /**
     * Captured per test instance, before any test body changes the default zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void millisAreShownInOsloTime() {
        assertEquals(LocalDateTime.of(2020, 1, 15, 12, 30), OsloTimeKt.atMillisInOslo(WINTER_UTC));
        assertEquals(LocalDateTime.of(2020, 6, 15, 13, 30), OsloTimeKt.atMillisInOslo(SUMMER_UTC));
    }

    @Test
    public void osloWallClockMillisGoBackToUtc() {
        // toUtcMillis removes the shift: winter wall-clock millis are UTC plus 3600000 (one hour),
        // summer ones UTC plus 7200000 (two hours).
        assertEquals(WINTER_UTC, DateFormats.toUtcMillis(WINTER_UTC + 3600000L));
        assertEquals(SUMMER_UTC, DateFormats.toUtcMillis(SUMMER_UTC + 7200000L));
    }

    @Test
    public void deviceCalendarIsShiftedToNorwegianMillis() {
        // With a UTC device zone the summer instant is expected back as its millis plus two hours,
        // the Oslo wall clock encoded as if it were UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(SUMMER_UTC);
        assertEquals(SUMMER_UTC + 7200000L, CalendarUtilsKt.toNorwegianMillis(calendar));

        // With the device zone already set to Oslo, the winter instant is expected back unchanged.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(WINTER_UTC);
        assertEquals(WINTER_UTC, CalendarUtilsKt.toNorwegianMillis(calendar));
    }

    @Test
    public void sameDayIsJudgedInOsloTime() {
        // 23:30 UTC on 15 January is already 16 January in Oslo
        Calendar lateUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        lateUtc.setTimeInMillis(1579131000000L); // 2020-01-15T23:30:00Z
        Calendar nextMorningOslo = Calendar.getInstance(TimeZone.getTimeZone("Europe/Oslo"));
        nextMorningOslo.setTimeInMillis(1579161600000L); // 2020-01-16T08:00:00Z
        Calendar sameEveningUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sameEveningUtc.setTimeInMillis(1579118400000L); // 2020-01-15T20:00:00Z

        // lateUtc and nextMorningOslo are 8.5 hours apart yet fall on the same Oslo date, while
        // sameEveningUtc is only 3.5 hours before lateUtc but still on the previous Oslo date.
        assertEquals(true, CalendarUtilsKt.isSameDay(lateUtc, nextMorningOslo));
        assertEquals(false, CalendarUtilsKt.isSameDay(lateUtc, sameEveningUtc));
        // the calendars keep their own zones afterwards
        assertEquals("UTC", lateUtc.getTimeZone().getID());
    }
}
