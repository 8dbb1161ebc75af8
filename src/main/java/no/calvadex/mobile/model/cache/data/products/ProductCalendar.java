package no.calvadex.mobile.model.cache.data.products;

import java.util.Calendar;

import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.util.DateUtils;

/**
 * The clock that product dates are set against: the current time as an Oslo-time calendar.
 */
public final class ProductCalendar {
    private ProductCalendar() {
    }

    public static Calendar now() {
        return DateUtils.DateCalculations.calendarForMillis(DateFormats.currentOsloMillis());
    }
}
