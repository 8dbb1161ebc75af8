package no.a.a.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import no.a.a.service.NodException;

/**
 * Helper for parsing ISO8601 dates to java.util.Date, with or without
 * milliseconds.
 * 
 * @see Date
 */
public final class IsoDateParser {

  private static SimpleDateFormat basicFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
  private static SimpleDateFormat bigFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

  /**
   * Parse an ISO8601 date. Will use {@link SimpleDateFormat}.
   * 
   * @param logDate ISO8601 format
   * @throws NodException on parse error.
   */
  public final static Date parseDate(final String logDate) {
    // logDate must not be null, since replace is called on it.
    String newstamp = logDate;
    // Every Z becomes +00:00, so one offset-based pattern serves both forms.
    newstamp = newstamp.replace("Z", "+00:00"); // timezone

    // Only '+' is checked, so the colon is removed only from positive offsets.
    final boolean timezonePresent = newstamp.lastIndexOf('+') > 0;
    final boolean shouldCut = newstamp.lastIndexOf(':') > newstamp.lastIndexOf('+');
    if (timezonePresent & shouldCut) {
      // Remove colon (':') from timezone offset.
      final int length = newstamp.length();
      // Drops the third-from-last char: +01:00 becomes +0100, the form the Z pattern reads.
      newstamp = newstamp.substring(0, length - 3) + newstamp.substring(length - 2, length);
    }

    Date parsed = null;

    try {
      // Tries the pattern without milliseconds first. A fraction fails at '.' and falls through to
      // the millisecond pattern.
      synchronized (basicFormat) {
        parsed = basicFormat.parse(newstamp);
      }
    } catch (final ParseException e) {
      try {
        synchronized (bigFormat) {
          parsed = bigFormat.parse(newstamp);
        }
      } catch (final ParseException e2) {
        // Status 400. The message shows the adjusted stamp, not the original input.
        throw new NodException(400, "Illegal date " + newstamp, e2);
      }
    }
    return parsed;
  }
}
