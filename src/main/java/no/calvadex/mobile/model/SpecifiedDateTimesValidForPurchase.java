/*
 * Models a purchase window: an earliest and latest start plus allowed weekdays and per-day time
 * ranges held in ValidPeriods. adjustToValid clamps a chosen time into the window and moves it to
 * an allowed weekday and offered minute, searching forward or backward by Direction. getValidDates
 * lists the selectable days and getAvailableTimepoints the selectable minutes of a day, and
 * adjustToValid relies on the latter for every snap. The object round-trips through a Bundle as
 * two millisecond longs and the ValidPeriods JSON.
 */
package no.calvadex.mobile.model;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.util.DateUtils;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.CalendarUtilsKt;

public final class SpecifiedDateTimesValidForPurchase
  extends BaseSelection
  implements BundleSerializable
{
  public static final Companion companion = new Companion((byte)0);
  public static final String TAG;
  private final ValidPeriods validPeriod;
  public final Calendar earliestStart;
  public final Calendar latestStart;
  /** The window's start, from which the next valid start is looked up (the ticket menu's name). */
  public final Calendar dateTime;
  
  static
  {
    TAG = SpecifiedDateTimesValidForPurchase.class.getName();
  }
  
  public SpecifiedDateTimesValidForPurchase(ValidPeriods validPeriodForPurchase, Calendar earliestStart, Calendar latestStart)
  {
    super((byte)0);
    validPeriod = validPeriodForPurchase;
    this.earliestStart = earliestStart;
    this.latestStart = latestStart;
    // dateTime refers to the same Calendar instance as earliestStart, so changing one changes the
    // other.
    this.dateTime = earliestStart;
  }
  
  public SpecifiedDateTimesValidForPurchase(Bundle bundle)
  {
    // Rebuilds the calendars from the "esd" and "lsd" millis written by toBundle; a missing key
    // reads as 0 through getLong.
    this(parseValidPeriod(bundle), readCalendar(bundle, "esd"), readCalendar(bundle, "lsd"));
  }
  
  private static ValidPeriods parseValidPeriod(Bundle bundle)
  {
    String json = bundle.getString(ValidPeriods.TAG);
    // Without the ValidPeriods JSON under its tag the object cannot be rebuilt, so construction
    // fails.
    if (json == null) {
      throw new IllegalStateException();
    }
    return ValidPeriods.Companion.fromJson(json);
  }
  
  private static Calendar readCalendar(Bundle bundle, String key)
  {
    return DateUtils.DateCalculations.calendarForMillis(bundle.getLong(key));
  }
  
  // Clamps the input to the purchase window, then snaps it to a valid weekday and timepoint in the given direction.
  /** The ticket view's names: adjustToValid, and the latest start. */
  public final Calendar getBoundary(Direction direction, Calendar input)
  {
    return adjustToValid(direction, input);
  }

  public final Calendar getLatest()
  {
    return latestStart;
  }

  public final Calendar adjustToValid(Direction direction, Calendar input)
  {
    try
    {
      // Works on a calendar built from the input's millis; the input object itself is what the
      // catch block returns.
      Calendar adjusted = DateUtils.DateCalculations.calendarForMillis(input.getTimeInMillis());
      // Example: with a window from Monday 10:00 to Friday 18:00, a Sunday input becomes Monday
      // 10:00 and a Saturday input becomes Friday 18:00 before any snapping.
      if (adjusted.before(earliestStart)) {
        adjusted.setTimeInMillis(earliestStart.getTimeInMillis());
      }
      if (adjusted.after(latestStart)) {
        adjusted.setTimeInMillis(latestStart.getTimeInMillis());
      }
      List<Integer> weekdays = validPeriod.getWeekdays();
      // With no weekdays listed, the clamped time is returned without snapping to a timepoint.
      if (weekdays.isEmpty()) {
        return adjusted;
      }
      switch (direction)
      {
      case AFTER: 
      {
        // Stays on the same day only when its weekday is allowed and it offers at least one
        // minute; Calendar field 7 is DAY_OF_WEEK, 11 HOUR_OF_DAY, 12 MINUTE, 13 SECOND and 14
        // MILLISECOND.
        if (weekdays.contains(adjusted.get(7)) && !getAvailableTimepoints(adjusted, false).isEmpty())
        {
          int hour = adjusted.get(11);
          int minute = adjusted.get(12);
          List<Timepoint> timepoints = timepointsFor(this, adjusted);
          // Earliest timepoint at or after the current time.
          ListIterator<Timepoint> iterator = timepoints.listIterator();
          Timepoint match = null;
          while (iterator.hasNext())
          {
            Timepoint candidate = iterator.next();
            // Example: at 14:20 with timepoints 14:15, 14:30 and 15:00, 14:15 fails because 15 is
            // below 20, so 14:30 is taken and seconds and milliseconds are zeroed.
            if ((candidate.getHour() == hour && candidate.getMinute() >= minute) || candidate.getHour() > hour)
            {
              match = candidate;
              break;
            }
          }
          // No timepoint lies at or after the current time, so the latest one before it is taken.
          if (match == null) {
            match = (Timepoint)CollectionsKt.last(timepoints);
          }
          adjusted.set(11, match.getHour());
          adjusted.set(12, match.getMinute());
          adjusted.set(13, 0);
          adjusted.set(14, 0);
          return adjusted;
        }
        // Otherwise moves to midnight of the following day and steps forward one day at a time
        // until the weekday is allowed; passing latestStart throws.
        Calendar nextDay = CalendarUtilsKt.clearTime(DateUtils.DateCalculations.calendarForMillis(adjusted.getTimeInMillis()));
        nextDay.add(7, 1);
        while (!weekdays.contains(nextDay.get(7))) {
          nextDay.add(7, 1);
        }
        if (nextDay.after(latestStart)) {
          throw new IllegalArgumentException();
        }
        int hour = adjusted.get(11);
        int minute = adjusted.get(12);
        List<Timepoint> dayTimepoints = timepointsFor(this, nextDay);
        Timepoint exact = null;
        for (Timepoint candidate : dayTimepoints)
        {
          // Keeps the original clock time when the new day offers it, else takes that day's first
          // timepoint; a day with no timepoints makes first() throw.
          if (candidate.getHour() == hour && candidate.getMinute() == minute)
          {
            exact = candidate;
            break;
          }
        }
        if (exact == null) {
          exact = (Timepoint)CollectionsKt.first(dayTimepoints);
        }
        nextDay.set(11, exact.getHour());
        nextDay.set(12, exact.getMinute());
        nextDay.set(13, 0);
        nextDay.set(14, 0);
        return nextDay;
      }
      case BEFORE: 
      {
        // BEFORE always starts from midnight of the clamped day, while the hour and minute to
        // match come from the clamped time.
        Calendar day = CalendarUtilsKt.clearTime(DateUtils.DateCalculations.calendarForMillis(adjusted.getTimeInMillis()));
        int hour = adjusted.get(11);
        int minute = adjusted.get(12);
        List<Timepoint> timepoints = timepointsFor(this, day);
        // Latest timepoint at or before the current time.
        ListIterator<Timepoint> iterator = timepoints.listIterator(timepoints.size());
        // Example: at 14:20 with timepoints 14:15 and 14:30, the backward walk meets 14:30 first,
        // rejects it, and takes 14:15.
        Timepoint match = null;
        while (iterator.hasPrevious())
        {
          Timepoint candidate = iterator.previous();
          if ((candidate.getHour() == hour && candidate.getMinute() <= minute) || candidate.getHour() < hour)
          {
            match = candidate;
            break;
          }
        }
        // The day's timepoints come from ValidPeriods whatever the weekday list says, so a match
        // counts only when the weekday is also allowed.
        if (match != null && weekdays.contains(day.get(7)))
        {
          adjusted.set(11, match.getHour());
          adjusted.set(12, match.getMinute());
          adjusted.set(13, 0);
          adjusted.set(14, 0);
          return adjusted;
        }
        // If the day is allowed but had no timepoint at or before the time, it is left first, and
        // the walk continues back to the previous allowed day.
        if (weekdays.contains(day.get(7))) {
          day.add(7, -1);
        }
        while (!weekdays.contains(day.get(7))) {
          day.add(7, -1);
        }
        // Landing on a day before earliestStart throws instead of offering a start outside the
        // window.
        if (day.before(earliestStart)) {
          throw new IllegalArgumentException();
        }
        int previousHour = adjusted.get(11);
        int previousMinute = adjusted.get(12);
        List<Timepoint> dayTimepoints = timepointsFor(this, day);
        Timepoint exact = null;
        for (Timepoint candidate : dayTimepoints)
        {
          if (candidate.getHour() == previousHour && candidate.getMinute() == previousMinute)
          {
            exact = candidate;
            break;
          }
        }
        if (exact == null) {
          // Falls back to the last timepoint of that earlier day, the latest start it offers.
          exact = (Timepoint)CollectionsKt.last(dayTimepoints);
        }
        day.set(11, exact.getHour());
        day.set(12, exact.getMinute());
        day.set(13, 0);
        day.set(14, 0);
        return day;
      }
      default: 
        throw new NoWhenBranchMatchedException();
      }
    }
    catch (Exception e)
    {
      // Every failure, including the IllegalArgumentException thrown on leaving the window or a
      // no-such-element error from an empty timepoint list, is logged and answered with the
      // unchanged input.
      Logger.logThrowable(TAG, "No valid start date", (Throwable)e);
      return input;
    }
  }
  
  /**
   * Builds the selectable days in three parts: the first day if it still offers a minute, each
   * allowed day strictly between, and the last day if it offers minutes and is not already listed.
   * Days are computed in the Oslo time zone and converted through toNorwegianMillis at the end.
   */
  public final List<Calendar> getValidDates()
  {
    List<Integer> weekdays = validPeriod.getWeekdays();
    // Starts at midnight after earliestStart's day, because the first day is handled separately
    // below; field 5 is DAY_OF_MONTH.
    Calendar date = DateUtils.DateCalculations.calendarForMillisInZone(earliestStart.getTimeInMillis(), DateFormats.osloTimeZone);
    CalendarUtilsKt.clearTime(date);
    date.add(5, 1);
    // The end bound is 23:59:59 on the day before latestStart's day, so the loop includes that day
    // but not the last one; e.g. for Monday 09:00 to Friday 17:00 the loop yields Tuesday to
    // Thursday.
    Calendar lastFullDay = DateUtils.DateCalculations.calendarForMillisInZone(latestStart.getTimeInMillis(), DateFormats.osloTimeZone);
    lastFullDay.set(11, 23);
    lastFullDay.set(12, 59);
    lastFullDay.set(13, 59);
    lastFullDay.add(5, -1);
    List<Calendar> dates = new ArrayList<>();
    // The first day is checked with norwegianTime true, while the last day below uses false.
    if (weekdays.contains(earliestStart.get(7)) && !getAvailableTimepoints(earliestStart, true).isEmpty())
    {
      Calendar firstDay = DateUtils.DateCalculations.calendarForMillisInZone(earliestStart.getTimeInMillis(), DateFormats.osloTimeZone);
      dates.add(CalendarUtilsKt.clearTime(firstDay));
    }
    while (date.before(lastFullDay))
    {
      if (weekdays.contains(date.get(7))) {
        dates.add(DateUtils.DateCalculations.calendarForMillis(date.getTimeInMillis()));
      }
      date.add(5, 1);
    }
    Calendar latestDay = CalendarUtilsKt.clearTime(DateUtils.DateCalculations.calendarForMillisInZone(latestStart.getTimeInMillis(), DateFormats.osloTimeZone));
    if (weekdays.contains(latestDay.get(7)) && !getAvailableTimepoints(latestDay, false).isEmpty())
    {
      Calendar sameDay = null;
      // Comparing with latestStart keeps the last day from being added twice when the first day is
      // also the last day.
      for (Calendar existing : dates)
      {
        if (CalendarUtilsKt.isSameDay(existing, latestStart))
        {
          sameDay = existing;
          break;
        }
      }
      if (sameDay == null) {
        dates.add(DateUtils.DateCalculations.calendarForMillisInZone(latestDay.getTimeInMillis(), DateFormats.osloTimeZone));
      }
    }
    List<Calendar> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dates, 10));
    for (Calendar validDate : dates) {
      // Each collected day is passed through toNorwegianMillis and rebuilt with calendarForMillis
      // before it is returned.
      result.add(DateUtils.DateCalculations.calendarForMillis(CalendarUtilsKt.toNorwegianMillis(validDate)));
    }
    return result;
  }
  
  // Shorthand for getAvailableTimepoints(calendar, false).
  private static List<Timepoint> timepointsFor(SpecifiedDateTimesValidForPurchase purchase, Calendar calendar)
  {
    return purchase.getAvailableTimepoints(calendar, false);
  }
  
  /**
   * Lists the hour:minute points on the selected day that its time ranges offer and that lie
   * inside the purchase window. With norwegianTime true, the selected day and both bounds go
   * through toNorwegianMillis first, so all three are compared on the same basis.
   */
  public final List<Timepoint> getAvailableTimepoints(Calendar selected, boolean norwegianTime)
  {
    Calendar time = DateUtils.DateCalculations.calendarForMillis(norwegianTime ? CalendarUtilsKt.toNorwegianMillis(selected) : selected.getTimeInMillis());
    Calendar earliest = DateUtils.DateCalculations.calendarForMillis(earliestStart.getTimeInMillis());
    // Puts the lower bound on a whole minute, e.g. 10:00:30 becomes 10:00:00, so that minute
    // itself can qualify.
    earliest.set(13, 0);
    earliest.set(14, 0);
    long earliestMillis;
    if (norwegianTime) {
      earliestMillis = CalendarUtilsKt.toNorwegianMillis(earliest);
    } else {
      earliestMillis = earliest.getTimeInMillis();
    }
    long latestMillis;
    if (norwegianTime) {
      latestMillis = CalendarUtilsKt.toNorwegianMillis(latestStart);
    } else {
      latestMillis = latestStart.getTimeInMillis();
    }
    // ValidPeriods is keyed by ISO day number; a day without an entry yields an empty list.
    List<TimeRange> ranges = validPeriod.validPeriods.get(ValidPeriods.toIsoDay(time), (List)EmptyList.INSTANCE);
    List<Timepoint> timepoints = new ArrayList<>();
    if (ranges.isEmpty())
    {
      // No ranges for this day: every minute inside the purchase window is valid.
      for (int hour = 0; hour < 24; hour++) {
        for (int minute = 0; minute < 60; minute++)
        {
          time.set(11, hour);
          time.set(12, minute);
          long millis = time.getTimeInMillis();
          // The upper bound here is latestStart minus one millisecond, e.g. latestStart
          // 18:00:00.000 admits 17:59 but not 18:00 when the seconds of time are zero.
          if (earliestMillis <= millis && millis <= latestMillis - 1L) {
            timepoints.add(new Timepoint(hour, minute));
          }
        }
      }
    }
    else
    {
      for (TimeRange range : ranges) {
        // Walks each range minute by minute with both ends included, e.g. 08:45 to 10:10 gives
        // 08:45–08:59, 09:00–09:59 and 10:00–10:10.
        for (int hour = range.fromHour; hour <= range.toHour; hour++)
        {
          int firstMinute = hour == range.fromHour ? range.fromMin : 0;
          int lastMinute = hour == range.toHour ? range.toMin : 59;
          for (int minute = firstMinute; minute <= lastMinute; minute++)
          {
            time.set(11, hour);
            time.set(12, minute);
            long millis = time.getTimeInMillis();
            // Range minutes are kept only inside the window, and latestStart itself is allowed
            // here.
            if (earliestMillis <= millis && millis <= latestMillis) {
              timepoints.add(new Timepoint(hour, minute));
            }
          }
        }
      }
    }
    return timepoints;
  }
  
  @Override
  public final Bundle toBundle()
  {
    Bundle localBundle = new Bundle();
    // Keys match the Bundle constructor: "esd" and "lsd" millis plus the ValidPeriods JSON under
    // ValidPeriods.TAG.
    localBundle.putLong("esd", earliestStart.getTimeInMillis());
    localBundle.putLong("lsd", latestStart.getTimeInMillis());
    localBundle.putString(ValidPeriods.TAG, validPeriod.toJson().toString());
    return localBundle;
  }
  
  @Override
  public final boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SpecifiedDateTimesValidForPurchase)) {
      return false;
    }
    SpecifiedDateTimesValidForPurchase other = (SpecifiedDateTimesValidForPurchase)o;
    // dateTime is not compared because it is always the earliestStart instance.
    if (!Intrinsics.areEqual(validPeriod, other.validPeriod)) {
      return false;
    }
    if (!Intrinsics.areEqual(earliestStart, other.earliestStart)) {
      return false;
    }
    if (!Intrinsics.areEqual(latestStart, other.latestStart)) {
      return false;
    }
    return true;
  }
  
  @Override
  public final int hashCode()
  {
    // Combines the same three fields that equals compares, so equal objects share a hash.
    return (validPeriod.hashCode() * 31 + earliestStart.hashCode()) * 31 + latestStart.hashCode();
  }
  
  @Override
  public final String toString()
  {
    return "SpecifiedDateTimesValidForPurchase(validPeriodForPurchase=" + validPeriod + ", earliestStart=" + earliestStart + ", latestStart=" + latestStart + ")";
  }
  
  /**
   * Picks the search side for adjustToValid: AFTER walks forward to later minutes and days, BEFORE
   * backward to earlier ones.
   */
  public static enum Direction
  {
    BEFORE,
    AFTER
  }
  
  public static final class Companion
  {
    private Companion() {}
    
    public Companion(byte marker)
    {
      this();
    }
  }
}
