/*
 * Holds the texts, start date and valid purchase date-times for a date and time picking dialog,
 * and carries them through a Bundle. The Bundle constructor reads the same short keys that
 * toBundle writes, so the two must be changed together. Texts come back as empty strings when
 * absent, while the valid date-times are required and their absence is an error. The static getTag
 * and the Companion's getTag both return the class name.
 */
package no.calvadex.mobile.model;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import no.calvadex.mobile.util.DateUtils;

import java.util.Calendar;

/**
 * Data type for date and time picking dialog
 */
public final class DateTimeDialogData implements BundleSerializable {
    private static final String TAG = DateTimeDialogData.class.getName();
    public static final Companion Companion = new Companion();
    public final String buttonText;
    public final String dateTitle;
    public final String message;
    public final String timeTitle;
    public final String windowTitle;
    public final Calendar startDate;
    public final SpecifiedDateTimesValidForPurchase validDateTimes;

    /**
     * Rejects a null in any argument through Kotlin's parameter checks, so every field of a
     * constructed instance is non-null.
     */
    public DateTimeDialogData(String windowTitle,
                              String dateTitle,
                              String timeTitle,
                              String message,
                              String buttonText,
                              Calendar startDate,
                              SpecifiedDateTimesValidForPurchase validDateTimes) {
        Intrinsics.checkNotNullParameter(windowTitle, "windowTitle");
        Intrinsics.checkNotNullParameter(dateTitle, "dateTitle");
        Intrinsics.checkNotNullParameter(timeTitle, "timeTitle");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(buttonText, "buttonText");
        Intrinsics.checkNotNullParameter(startDate, "startDate");
        Intrinsics.checkNotNullParameter(validDateTimes, "validDateTimes");

        this.windowTitle = windowTitle;
        this.dateTitle = dateTitle;
        this.timeTitle = timeTitle;
        this.message = message;
        this.buttonText = buttonText;
        this.startDate = startDate;
        this.validDateTimes = validDateTimes;
    }

    /**
     * Rebuilds an instance from a Bundle written by toBundle; each missing text key falls back to
     * an empty string instead of null.
     */
    public DateTimeDialogData(Bundle b) {
        Intrinsics.checkNotNullParameter(b, "b");
        String windowTitle = b.getString("wt", "");
        Intrinsics.checkNotNullExpressionValue(windowTitle, "b.getString(WINDOW_TITLE, \"\")");
        String dateTitle = b.getString("dt", "");
        Intrinsics.checkNotNullExpressionValue(dateTitle, "b.getString(DATE_TITLE, \"\")");
        String timeTitle = b.getString("tt", "");
        Intrinsics.checkNotNullExpressionValue(timeTitle, "b.getString(TIME_TITLE, \"\")");
        String message = b.getString("im", "");
        Intrinsics.checkNotNullExpressionValue(message, "b.getString(INFO_MESSAGE, \"\")");
        String buttonText = b.getString("bt", "");
        Intrinsics.checkNotNullExpressionValue(buttonText, "b.getString(BUTTON_TEXT, \"\")");
        // A missing start-date key makes getLong return 0, so the calendar is built from 0
        // milliseconds rather than failing.
        Calendar startDate = DateUtils.DateCalculations.calendarForMillis(b.getLong("sdm"));
        Intrinsics.checkNotNullExpressionValue(startDate, "CalendarUtils.newInstanc\u2026b.getLong(START_DATE_MS))");
        // The valid date-times sit in a nested Bundle under that class's tag and are read back
        // through its own Bundle constructor.
        Bundle datesBundle = b.getBundle(SpecifiedDateTimesValidForPurchase.TAG);
        SpecifiedDateTimesValidForPurchase validDateTimes;
        if (datesBundle != null) {
            validDateTimes = new SpecifiedDateTimesValidForPurchase(datesBundle);
        } else {
            validDateTimes = null;
        }
        // Only a missing nested Bundle ends up here, so an object whose valid date-times could not
        // be restored is never built.
        if (validDateTimes == null) {
            throw new IllegalArgumentException("Missing dates");
        }
        this.windowTitle = windowTitle;
        this.dateTitle = dateTitle;
        this.timeTitle = timeTitle;
        this.message = message;
        this.buttonText = buttonText;
        this.startDate = startDate;
        this.validDateTimes = validDateTimes;
    }

    /**
     * Writes every field under the keys the Bundle constructor reads; the start date is stored as
     * epoch milliseconds and the valid date-times as a nested Bundle.
     */
    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("wt", this.windowTitle);
        b.putString("dt", this.dateTitle);
        b.putString("tt", this.timeTitle);
        b.putString("im", this.message);
        b.putString("bt", this.buttonText);
        b.putLong("sdm", this.startDate.getTimeInMillis());
        b.putBundle(SpecifiedDateTimesValidForPurchase.TAG, this.validDateTimes.toBundle());
        return b;
    }
    
    /**
     * Gives callers that go through the Companion instance the same class-name tag as the static
     * getTag.
     */
    public static final class Companion {
        private Companion() {
        }

        /** The extra key, as PickDateFragment reads it through the companion. */
        public String getTag() {
            return TAG;
        }
    }

    public static final String getTag() {
        return TAG;
    }

}
