/*
 * Checks DateFormats' conversions: ISO timestamps with a numeric offset or Z parse to epoch
 * milliseconds, formatting turns milliseconds back into text that parses to the same value, and
 * offset date-times parse to their local time; text that is not ISO parses to null.
 */
package no.calvadex.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.threeten.bp.LocalDateTime;

/** Server timestamps: ISO text to millis and back, and offset date-times from the journey planner. */
public class DateFormatsTest {

    @Test
    public void isoTimestampsParseWithOffsetOrZulu() {
        assertEquals(Long.valueOf(1579087800000L), DateFormats.parseIsoTimestamp("2020-01-15T12:30:00.000+0100"));
        // 12:30 at +01:00 and 11:30 Z are the same instant, 1579087800000 ms, so both inputs must
        // give the same value.
        assertEquals(Long.valueOf(1579087800000L), DateFormats.parseIsoTimestamp("2020-01-15T11:30:00Z"));
        assertNull(DateFormats.parseIsoTimestamp("15.01.2020"));
    }

    @Test
    public void isoTimestampRoundTripsAndZeroIsNone() {
        String text = DateFormats.formatIsoTimestamp(1579087800000L);
        assertEquals(Long.valueOf(1579087800000L), DateFormats.parseIsoTimestamp(text));
        // Zero is treated like null: both format to null rather than to the epoch start.
        assertNull(DateFormats.formatIsoTimestamp(0L));
        assertNull(DateFormats.formatIsoTimestamp(null));
    }

    @Test
    public void offsetDateTimeKeepsItsLocalTime() {
        // The local fields 13:30:05 are kept as written; the +0200 offset is not converted away.
        assertEquals(LocalDateTime.of(2020, 6, 15, 13, 30, 5), DateFormats.parseIsoDateTime("2020-06-15T13:30:05+0200"));
        assertNull(DateFormats.parseIsoDateTime("not a time"));
    }
}
