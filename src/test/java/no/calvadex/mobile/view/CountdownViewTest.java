/*
 * Passes a count of seconds to CountdownView.updateCountdown and reads back the text and
 * visibility of the unit views by resource id. Each test builds its own view inside a themed
 * context so that the layout's theme attributes resolve. The lambda given as the second argument
 * only returns Unit.INSTANCE, which fits the Kotlin function type the method takes.
 */
package no.calvadex.mobile.view;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import no.akt.aktbillett.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The countdown splits the remaining seconds into days, hours, minutes and seconds. */
@RunWith(RobolectricTestRunner.class)
public class CountdownViewTest {
    /**
     * The cast is unchecked, so an id that does not belong to a TextView fails with
     * ClassCastException instead of an assertion error.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void daysHoursMinutesAndSecondsAreShown() {
        CountdownView view = new CountdownView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // 2 days, 3 hours, 4 minutes and 5 seconds
        view.updateCountdown(2 * 86400 + 3 * 3600 + 4 * 60 + 5, () -> kotlin.Unit.INSTANCE);

        // 187445 seconds splits as 2 × 86400 = 172800, leaving 14645; 3 × 3600 = 10800, leaving
        // 3845 minus 3600, which is 245; that is 4 minutes and 5 seconds.
        assertEquals(View.VISIBLE, view.findViewById(R.id.countdown_days_grp).getVisibility());
        assertEquals("2", text(view, R.id.countdown_day_A_txt));
        assertEquals("days", text(view, R.id.countdown_days_txt));
        assertEquals("3", text(view, R.id.countdown_hour_A_txt));
        assertEquals("hours", text(view, R.id.countdown_hours_txt));
        assertEquals("4", text(view, R.id.countdown_minute_A_txt));
        assertEquals("5", text(view, R.id.countdown_second_A_txt));
        // When days are shown, the minute colon is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.min_colon_txt).getVisibility());
    }

    @Test
    public void emptyUnitsAreHiddenOrZero() {
        CountdownView view = new CountdownView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // 59 seconds is under a minute, so the day and hour groups have nothing to show.
        view.updateCountdown(59, () -> kotlin.Unit.INSTANCE);

        assertEquals(View.GONE, view.findViewById(R.id.countdown_days_grp).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.countdown_hours_grp).getVisibility());
        // The minute field still shows a zero instead of being hidden, unlike the larger units.
        assertEquals("0", text(view, R.id.countdown_minute_A_txt));
        assertEquals("59", text(view, R.id.countdown_second_A_txt));
        assertEquals("sec", text(view, R.id.countdown_seconds_txt));
    }
}
