/*
 * Calendar helpers that judge days against DateFormats.osloTimeZone rather than each calendar's
 * own zone. isSameDay moves both calendars into that zone through applyTimeZone, compares year and
 * day of year, and then restores their zones. isToday and isTomorrow only build the calendar to
 * compare with. formatRelativeDay and formatNowOrTime use their short labels only when the
 * device's default zone has the same offset as that zone at the given instant. clearTime and
 * applyTimeZone change the calendar passed in.
 */
package no.calvadex.mobile.i.datetime;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.DateFormats;

import kotlin.jvm.internal.Intrinsics;

public final class CalendarUtilsKt {
    /**
     * Zeroes HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND (fields 11 to 14) in place, leaving
     * midnight in the calendar's own zone, and returns the same instance.
     */
    public static final Calendar clearTime(Calendar calendar) {
        Intrinsics.checkNotNullParameter(calendar, "<this>");
        Calendar cal = calendar;
        cal.set(11, 0);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);
        return calendar;
    }

    /**
     * Fields 1 and 6 are YEAR and DAY_OF_YEAR, read after both calendars are moved to the
     * reference zone. Two calendars whose own local dates differ therefore still match if their
     * instants share a date there.
     */
    public static final boolean isSameDay(Calendar calendar, Calendar another) {
        Intrinsics.checkNotNullParameter(calendar, "<this>");
        Intrinsics.checkNotNullParameter(another, "another");
        TimeZone orgTimeZone = calendar.getTimeZone();
        TimeZone orgAnotherTimeZone = another.getTimeZone();
        try {
            Intrinsics.checkNotNullExpressionValue(DateFormats.osloTimeZone, "NORWEGIAN_TIME");
            applyTimeZone(calendar, DateFormats.osloTimeZone);
            Intrinsics.checkNotNullExpressionValue(DateFormats.osloTimeZone, "NORWEGIAN_TIME");
            applyTimeZone(another, DateFormats.osloTimeZone);
            boolean sameDay = calendar.get(1) == another.get(1) && calendar.get(6) == another.get(6);
            return sameDay;
        } finally {
            Intrinsics.checkNotNullExpressionValue(orgTimeZone, "orgTimeZone");
            applyTimeZone(calendar, orgTimeZone);
            Intrinsics.checkNotNullExpressionValue(orgAnotherTimeZone, "orgAnotherTimeZone");
            applyTimeZone(another, orgAnotherTimeZone);
        }
    }

    /**
     * Keeps the instant and only changes the zone the fields are read in, so getTimeInMillis is
     * unchanged while the hour or date may shift.
     */
    public static final void applyTimeZone(Calendar calendar, TimeZone timeZone) {
        Intrinsics.checkNotNullParameter(calendar, "<this>");
        Intrinsics.checkNotNullParameter(timeZone, "timeZone");
        // Reading a field forces the calendar to recompute its fields before and after the zone change
        calendar.get(14);
        calendar.setTimeZone(timeZone);
        calendar.get(14);
    }

    public static final String formatRelativeDay(Calendar calendar, Context context) {

        Intrinsics.checkNotNullParameter(calendar, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");

        // Offsets are compared at this instant; when they differ, both label checks are skipped
        // and the weekday and date are always shown.
        boolean isDefaultTimeZone = TimeZone.getDefault().getOffset(calendar.getTimeInMillis()) == DateFormats.osloTimeZone.getOffset(calendar.getTimeInMillis());

        if (isDefaultTimeZone && isToday(calendar)) {
            String string = context.getString(R.string.today);
            Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.today)");
            return string;
        } else if (isDefaultTimeZone && isTomorrow(calendar)) {
            String string2 = context.getString(R.string.tomorrow);
            Intrinsics.checkNotNullExpressionValue(string2, "context.getString(R.string.tomorrow)");
            return string2;
        } else {
            String weekdayName = DateFormats.formatWeekdayName(calendar.getTimeInMillis()).toString();
            String dateAndTime = DateFormats.formatDateTimeParts(calendar.getTimeInMillis(), false, true, false, context).toString();
            return weekdayName + " " + dateAndTime;

        }


    }

    private static final boolean isToday(Calendar calendar) {
        Intrinsics.checkNotNullParameter(calendar, "<this>");
        Calendar today = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(today, "getInstance()");
        return isSameDay(calendar, today);
    }

    private static final boolean isTomorrow(Calendar calendar) {
        Intrinsics.checkNotNullParameter(calendar, "<this>");
        // Built in the argument's zone and advanced one DAY_OF_YEAR, which Calendar carries into
        // the next year after the year's last day.
        Calendar tomorrow = Calendar.getInstance(calendar.getTimeZone());
        tomorrow.add(6, 1);
        Intrinsics.checkNotNullExpressionValue(tomorrow, "tomorrow");
        return isSameDay(calendar, tomorrow);
    }

    public static final String formatNowOrTime(Calendar calendar, Context context) {
        String string;
        Intrinsics.checkNotNullParameter(calendar, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        boolean isDefaultTimeZone = TimeZone.getDefault().getOffset(calendar.getTimeInMillis()) == DateFormats.osloTimeZone.getOffset(calendar.getTimeInMillis());
        long now = System.currentTimeMillis();
        long departure = calendar.getTimeInMillis();
        // Covers departures up to 120000 ms (two minutes) ahead and any past one: with now at
        // 12:00:00, 12:01:59 gives "now" and 12:02:01 gives the time.
        if (isDefaultTimeZone && departure <= now + 120000) {
            string = context.getString(R.string.now);
            Intrinsics.checkNotNullExpressionValue(string, "{\n        context.getString(R.string.now)\n    }");
        } else {
            string = DateFormats.formatTimeOnly(calendar.getTimeInMillis(), context).toString();
        }
        return string;
    }

    /**
     * Adds the reference zone's offset minus the device offset, both taken at this instant, so the
     * result read in the device zone shows the reference wall time. For example, offsets 0 and
     * 3600000 give millis + 3600000, and the calendar itself is not changed.
     */
    public static final long toNorwegianMillis(Calendar calendar) {
        Intrinsics.checkNotNullParameter(calendar, "<this>");
        long orgOffset = TimeZone.getDefault().getOffset(calendar.getTimeInMillis());
        long norwegianMillis = DateFormats.osloTimeZone.getOffset(calendar.getTimeInMillis());
        long diff = norwegianMillis - orgOffset;

        return calendar.getTimeInMillis() + diff;
    }
}
