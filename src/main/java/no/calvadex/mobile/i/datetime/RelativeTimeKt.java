/*
 * Builds short labels for a LocalDateTime measured against the current Europe/Oslo time from
 * OsloTimeKt, so the input is expected to be an Oslo wall time; a value from another zone is
 * compared as if it were Oslo time. formatRelative picks the first limit the value falls at or
 * under, and formatTime formats with a pattern from DateFormats.buildDatePattern.
 */
package no.calvadex.mobile.i.datetime;

import android.content.Context;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.DateFormats;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.ChronoUnit;

import kotlin.jvm.internal.Intrinsics;

public final class RelativeTimeKt {
    private static final DateTimeFormatter dayNameFormatter = DateTimeFormatter.ofPattern("EEEE");

    public static final String formatRelative(LocalDateTime dateTime, Context context) {
        Intrinsics.checkNotNullParameter(dateTime, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        LocalDateTime currentTime = OsloTimeKt.nowInOslo();

        LocalDateTime nowLimit = currentTime.plusSeconds(45L);
        Intrinsics.checkNotNullExpressionValue(nowLimit, "currentTime.plusSeconds(45L)");
        // Anything up to 45 seconds ahead, past times included, is "now"; the limit is inclusive
        // through isSameOrBefore.
        if (isSameOrBefore(dateTime, nowLimit)) {
            String string = context.getString(R.string.now);
            Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.now)");
            return string;
        }

        LocalDateTime oneMinuteLimit = currentTime.plusSeconds(105L);
        Intrinsics.checkNotNullExpressionValue(oneMinuteLimit, "currentTime.plusSeconds(105L)");
        // From 45 to 105 seconds ahead gives 1 minute, and up to 165 seconds gives 2, so these
        // steps switch at 45 seconds past each minute.
        if (isSameOrBefore(dateTime, oneMinuteLimit)) {
            return Intrinsics.stringPlus("1 ", context.getString(R.string.minutes_short));
        }

        LocalDateTime twoMinutesLimit = currentTime.plusSeconds(165L);
        Intrinsics.checkNotNullExpressionValue(twoMinutesLimit, "currentTime.plusSeconds(165L)");
        if (isSameOrBefore(dateTime, twoMinutesLimit)) {
            return Intrinsics.stringPlus("2 ", context.getString(R.string.minutes_short));
        }

        LocalDateTime minutesLimit = currentTime.plusSeconds(885L);
        Intrinsics.checkNotNullExpressionValue(minutesLimit, "currentTime.plusSeconds(885L)");
        if (isSameOrBefore(dateTime, minutesLimit)) {
            // until truncates to whole minutes: 600 seconds ahead gives 10, and 885 seconds (14
            // min 45 s) gives 14.
            return currentTime.until(dateTime, ChronoUnit.MINUTES) + " " + context.getString(R.string.minutes_short);
        }

        // Beyond 885 seconds the label is a date pattern, built anew on each call.
        String formatted = dateTime.format(DateTimeFormatter.ofPattern(DateFormats.buildDatePattern(context, false, true)));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(DateTimeFormatter\u2026xt, false, false, true)))");
        return formatted;
    }

    private static boolean isSameOrBefore(LocalDateTime dateTime, LocalDateTime other) {
        Intrinsics.checkNotNullParameter(dateTime, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        return Intrinsics.areEqual(dateTime, other) || dateTime.isBefore(other);
    }

    public static final String formatTime(LocalDateTime dateTime, Context context, boolean addSeconds) {
        Intrinsics.checkNotNullParameter(dateTime, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        return dateTime.format(DateTimeFormatter.ofPattern(DateFormats.buildDatePattern(context, true, addSeconds)));
    }
}
