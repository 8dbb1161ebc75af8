package no.calvadex.mobile.model;

import static org.junit.Assert.assertEquals;

import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase rules a product template carries: valid periods per weekday, and valid minutes per zone count. */
@RunWith(RobolectricTestRunner.class)
public class ValidityRulesTest {

    /** Monday 06:00-06:02 and all of Wednesday, as the catalog stores them. */
    private static final String PERIODS = "[{\"d\":1,\"t\":[{\"fh\":6,\"fm\":0,\"th\":6,\"tm\":2}]},{\"d\":3,\"t\":[]}]";

    private static Calendar at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, day, hour, minute, 0);
        return c;
    }

    @Test
    public void validPeriodsGiveWeekdaysAndTimepointsWithinThePurchaseWindow() {
        ValidPeriods periods = ValidPeriods.ValidPeriodsParser.fromJson(PERIODS);
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY), periods.getWeekdays());
        assertEquals(PERIODS, periods.toJson());
        // An empty list means every day.
        assertEquals(7, ValidPeriods.ValidPeriodsParser.fromJson("[]").getWeekdays().size());

        // 2 March 2026 is a Monday; the window runs to Friday 6 March 23:00.
        SpecifiedDateTimesValidForPurchase window = new SpecifiedDateTimesValidForPurchase(periods, at(2, 0, 0), at(6, 23, 0));
        List<Timepoint> monday = window.getAvailableTimepoints(at(2, 12, 0), false);
        assertEquals(Arrays.asList(new Timepoint(6, 0), new Timepoint(6, 1), new Timepoint(6, 2)), monday);
        assertEquals(24 * 60, window.getAvailableTimepoints(at(4, 12, 0), false).size());

        // A time on a valid day snaps back to its latest allowed minute; a time on another day
        // moves to the next valid day at the same clock time.
        Calendar snapped = window.adjustToValid(SpecifiedDateTimesValidForPurchase.Direction.AFTER, at(2, 7, 30));
        assertEquals(at(2, 6, 2).getTimeInMillis(), snapped.getTimeInMillis());
        Calendar moved = window.adjustToValid(SpecifiedDateTimesValidForPurchase.Direction.AFTER, at(3, 10, 0));
        assertEquals(at(4, 10, 0).getTimeInMillis(), moved.getTimeInMillis());
    }

    @Test
    public void afterOnADayWithAGapGivesTheNextTimepoint() {
        // Monday 06:00-06:02 and 08:00-08:01: 07:30 lies in the gap.
        ValidPeriods periods = ValidPeriods.ValidPeriodsParser.fromJson(
                "[{\"d\":1,\"t\":[{\"fh\":6,\"fm\":0,\"th\":6,\"tm\":2},{\"fh\":8,\"fm\":0,\"th\":8,\"tm\":1}]}]");
        SpecifiedDateTimesValidForPurchase window = new SpecifiedDateTimesValidForPurchase(periods, at(2, 0, 0), at(6, 23, 0));
        Calendar next = window.adjustToValid(SpecifiedDateTimesValidForPurchase.Direction.AFTER, at(2, 7, 30));
        assertEquals(at(2, 8, 0).getTimeInMillis(), next.getTimeInMillis());
    }

    @Test
    public void timeRangeParsesHoursAndMinutes() {
        assertEquals(new TimeRange(8, 30, 23, 59), TimeRange.Companion.parse("08:30:00", "23:59"));
    }

    @Test
    public void validMinutesPerZoneRoundTripThroughTheStoredJson() throws Exception {
        String json = "[{\"z\":1,\"m\":60},{\"z\":2,\"m\":90},{\"z\":3,\"m\":120}]";
        ValidMinutesPerZoneDef def = ValidMinutesPerZoneDef.Companion.parse(json);
        assertEquals(Integer.valueOf(90), def.zoneToMinutes.get(2));
        assertEquals(3, def.zoneToMinutes.size());
        assertEquals(new JSONArray(json).toString(), def.toJson());
    }
}
