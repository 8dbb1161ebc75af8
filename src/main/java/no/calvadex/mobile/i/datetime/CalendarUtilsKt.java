package no.calvadex.mobile.i.datetime;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.DateFormats;

import kotlin.jvm.internal.Intrinsics;

/**
 * Each method takes its receiver as the first parameter.
 */
public final class CalendarUtilsKt {
    public static final Calendar clearTime(Calendar $this$clearTime) {
        Intrinsics.checkNotNullParameter($this$clearTime, "<this>");
        Calendar cal = $this$clearTime;
        // Fields 11 to 14 are hour of day, minute, second and millisecond; the receiver is changed
        // in place and returned.
        cal.set(11, 0);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);
        return $this$clearTime;
    }

    public static final boolean isSameDay(Calendar $this$isSameDay, Calendar another) {
        Intrinsics.checkNotNullParameter($this$isSameDay, "<this>");
        Intrinsics.checkNotNullParameter(another, "another");
        // Both calendars are moved to Norwegian time for the comparison, so their own zones are
        // saved and restored in finally.
        TimeZone orgTimeZone = $this$isSameDay.getTimeZone();
        TimeZone orgAnotherTimeZone = another.getTimeZone();
        try {
            Intrinsics.checkNotNullExpressionValue(DateFormats.osloTimeZone, "NORWEGIAN_TIME");
            applyTimeZone($this$isSameDay, DateFormats.osloTimeZone);
            Intrinsics.checkNotNullExpressionValue(DateFormats.osloTimeZone, "NORWEGIAN_TIME");
            applyTimeZone(another, DateFormats.osloTimeZone);
            // Fields 1 and 6 are year and day of year; comparing both keeps 31 December and 1
            // January apart.
            boolean sameDay = $this$isSameDay.get(1) == another.get(1) && $this$isSameDay.get(6) == another.get(6);
            return sameDay;
        } finally {
            Intrinsics.checkNotNullExpressionValue(orgTimeZone, "orgTimeZone");
            applyTimeZone($this$isSameDay, orgTimeZone);
            Intrinsics.checkNotNullExpressionValue(orgAnotherTimeZone, "orgAnotherTimeZone");
            applyTimeZone(another, orgAnotherTimeZone);
        }
    }

    public static final void applyTimeZone(Calendar $this$applyTimeZone, TimeZone timeZone) {
        Intrinsics.checkNotNullParameter($this$applyTimeZone, "<this>");
        Intrinsics.checkNotNullParameter(timeZone, "timeZone");
        // Reading a field forces the calendar to recompute its fields before and after the zone change
        $this$applyTimeZone.get(14);
        $this$applyTimeZone.setTimeZone(timeZone);
        $this$applyTimeZone.get(14);
    }

    public static final String formatRelativeDay(Calendar $this$formatRelativeDay, Context context) {

        Intrinsics.checkNotNullParameter($this$formatRelativeDay, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");

        // Offsets are compared at the calendar's own instant, so "today" and "tomorrow" are used
        // only when the device offset matches Norway then; otherwise weekday and date are shown.
        boolean isDefaultTimeZone = TimeZone.getDefault().getOffset($this$formatRelativeDay.getTimeInMillis()) == DateFormats.osloTimeZone.getOffset($this$formatRelativeDay.getTimeInMillis());

        if (isDefaultTimeZone && isToday($this$formatRelativeDay)) {
            String string = context.getString(R.string.today);
            Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.today)");
            return string;
        } else if (isDefaultTimeZone && isTomorrow($this$formatRelativeDay)) {
            String string2 = context.getString(R.string.tomorrow);
            Intrinsics.checkNotNullExpressionValue(string2, "context.getString(R.string.tomorrow)");
            return string2;
        } else {
            String weekdayName = DateFormats.formatWeekdayName($this$formatRelativeDay.getTimeInMillis()).toString();
            String dateAndTime = DateFormats.formatDateTimeParts($this$formatRelativeDay.getTimeInMillis(), false, true, false, context).toString();
            return weekdayName + " " + dateAndTime;

        }


    }

    private static final boolean isToday(Calendar $this$isToday) {
        Intrinsics.checkNotNullParameter($this$isToday, "<this>");
        Calendar today = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(today, "getInstance()");
        return isSameDay($this$isToday, today);
    }

    private static final boolean isTomorrow(Calendar $this$isTomorrow) {
        Intrinsics.checkNotNullParameter($this$isTomorrow, "<this>");
        // Field 6 is day of year; add rolls over into the next year when needed.
        Calendar tomorrow = Calendar.getInstance($this$isTomorrow.getTimeZone());
        tomorrow.add(6, 1);
        Intrinsics.checkNotNullExpressionValue(tomorrow, "tomorrow");
        return isSameDay($this$isTomorrow, tomorrow);
    }

    public static final String formatNowOrTime(Calendar $this$formatNowOrTime, Context context) {
        String string;
        Intrinsics.checkNotNullParameter($this$formatNowOrTime, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        boolean isDefaultTimeZone = TimeZone.getDefault().getOffset($this$formatNowOrTime.getTimeInMillis()) == DateFormats.osloTimeZone.getOffset($this$formatNowOrTime.getTimeInMillis());
        long now = System.currentTimeMillis();
        long departure = $this$formatNowOrTime.getTimeInMillis();
        // 120000 ms is two minutes; any departure up to two minutes ahead, including past ones,
        // shows "now".
        if (isDefaultTimeZone && departure <= now + 120000) {
            string = context.getString(R.string.now);
            Intrinsics.checkNotNullExpressionValue(string, "{\n        context.getString(R.string.now)\n    }");
        } else {
            string = DateFormats.formatTimeOnly($this$formatNowOrTime.getTimeInMillis(), context).toString();
        }
        return string;
    }

    public static final long toNorwegianMillis(Calendar $this$toNorwegianMillis) {
        Intrinsics.checkNotNullParameter($this$toNorwegianMillis, "<this>");
        // diff is the Norwegian offset minus the device offset at that instant; e.g. device at UTC
        // and Norway at UTC+1 adds 3600000 ms.
        long orgOffset = TimeZone.getDefault().getOffset($this$toNorwegianMillis.getTimeInMillis());
        long norwegianMillis = DateFormats.osloTimeZone.getOffset($this$toNorwegianMillis.getTimeInMillis());
        long diff = norwegianMillis - orgOffset;

        return $this$toNorwegianMillis.getTimeInMillis() + diff;
    }
}
