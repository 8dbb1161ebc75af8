package no.calvadex.mobile.model.cache.data.products;

import java.util.Calendar;

import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.util.DateUtils;

/**
 * The clock that product dates are set against: the current time as an Oslo-time calendar. Its
 * millis are the real instant (the server takes start dates as plain epoch seconds, as the start
 * time picker sends them), not Oslo wall-clock millis.
 */
public final class ProductCalendar {
    private ProductCalendar() {
    }

    public static Calendar now() {
        return DateUtils.DateCalculations.calendarForMillisInZone(System.currentTimeMillis(), DateFormats.OSLO_TIME_ZONE);
    }
}
