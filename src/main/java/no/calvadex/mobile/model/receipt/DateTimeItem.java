/*
 * Form item with separate date and time rows; tapping a row asks a DateTimePickerListener to show
 * a picker. The host feeds the results back through setDate and setTime, which store the fields,
 * mark them set, refresh the row label and notify the ChangeListener. A value exists only once
 * both date and time are set. It is the Unix seconds of the chosen wall-clock moment, read in
 * DateFormats.osloTimeZone. fieldIndex identifies this item in the picker calls.
 */
package no.calvadex.mobile.model.receipt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import no.akt.aktbillett.R;
import no.calvadex.mobile.i.datetime.CalendarUtilsKt;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.view.module.ClickableRow;

public final class DateTimeItem extends FormItem {
  /**
   * Passed to the listener as the picker id, so the host can route the result back to this item.
   */
  int fieldIndex;
  int year;
  /**
   * Stored straight into Calendar.MONTH, so it is zero-based: January is 0.
   */
  int month;
  int day;
  int hour;
  int minute;

  // True when the user has set a date/time, and not by default.
  boolean dateSet;
  boolean timeSet;
  /**
   * Must be assigned before a row is tapped, because the click handlers call it directly.
   */
  public DateTimePickerListener listener;

  public DateTimeItem(String key, String title, int fieldIndex) {
    super(key, title);
    this.fieldIndex = fieldIndex;
    dateSet = false;
    timeSet = false;
  }

  public DateTimeItem(Bundle bundle) {
    super(bundle);
    fieldIndex = bundle.getInt("fieldIndex");
    year = bundle.getInt("year");
    month = bundle.getInt("month");
    day = bundle.getInt("day");
    hour = bundle.getInt("hour");
    minute = bundle.getInt("minute");
    dateSet = bundle.getBoolean("isDateSet");
    timeSet = bundle.getBoolean("isTimeSet");
  }

  @Override
  protected final Bundle saveState() {
    Bundle bundle = new Bundle();
    bundle.putInt("fieldIndex", fieldIndex);
    bundle.putInt("year", year);
    bundle.putInt("month", month);
    bundle.putInt("day", day);
    bundle.putInt("hour", hour);
    bundle.putInt("minute", minute);
    bundle.putBoolean("isDateSet", dateSet);
    bundle.putBoolean("isTimeSet", timeSet);
    return bundle;
  }

  @Override
  protected final View createView(
      LayoutInflater layoutInflater, final ChangeListener changeListener, Context context) {
    View view = layoutInflater.inflate(R.layout.contact_form_date, null);
    TextView captionTxt = view.findViewById(R.id.titleTxt);
    if (title == null || title.length() == 0) {
      captionTxt.setVisibility(View.GONE);
    } else {
      captionTxt.setText(title);
    }

    ((ClickableRow) view.findViewById(R.id.date_pnl)).setLabelResource(R.string.date_cap);
    ((ClickableRow) view.findViewById(R.id.time_pnl)).setLabelResource(R.string.time_cap);
    // Draws labels for restored values; a row that is not set gets no sub-label.
    refreshDateRow(context, view);
    refreshTimeRow(context, view);

    view.findViewById(R.id.date_pnl).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        // Sends the stored fields plus whether they were really chosen; unchosen fields hold 0 or
        // restored values.
        listener.displayDatePicker(fieldIndex, dateSet, year, month, day);
      }
    });

    view.findViewById(R.id.time_pnl).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        listener.displayTimePicker(fieldIndex, timeSet, hour, minute);
      }
    });
    return view;
  }

  @Override
  protected final CharSequence readValue(View view) {
    // Both halves are required: with only a date set this returns null and hasValue stays false.
    // Dividing by 1000 drops the milliseconds, e.g. 1700000000123 ms gives "1700000000".
    return dateSet && timeSet ? String.valueOf(buildCalendar().getTimeInMillis() / 1000) : null;
  }

  public final void setDate(
      int year, int monthOfYear, int dayOfMonth, ChangeListener changeListener, Context context) {
    dateSet = true;
    this.year = year;
    this.month = monthOfYear;
    this.day = dayOfMonth;

    // view stays null until getOrCreateView runs; refreshDateRow then does nothing and createView
    // draws the label later.
    refreshDateRow(context, view);
    changeListener.onChange();
  }

  private void refreshDateRow(Context context, View view) {
    if (view == null) {
      return;
    }
    ClickableRow clickableRow = ((ClickableRow) view.findViewById(R.id.date_pnl));
    if (!dateSet) {
      clickableRow.setSubLabel((CharSequence) null);
      return;
    }
    // Shows the day relative to today, using the calendar built from the stored fields.
    clickableRow.setSubLabel(CalendarUtilsKt.formatRelativeDay(buildCalendar(), context));
  }

  public final void setTime(
      int hourOfDay, int minute, ChangeListener changeListener, Context context) {
    timeSet = true;
    this.hour = hourOfDay;
    this.minute = minute;

    refreshTimeRow(context, view);
    changeListener.onChange();
  }

  private void refreshTimeRow(Context context, View view) {
    if (view == null) {
      return;
    }
    ClickableRow clickableRow = ((ClickableRow) view.findViewById(R.id.time_pnl));
    if (!timeSet) {
      clickableRow.setSubLabel((CharSequence) null);
      return;
    }
    // Only the time is shown, but the instant also uses the set date, or today if none is set.
    clickableRow.setSubLabel(DateFormats.formatTimeOnly(buildCalendar().getTimeInMillis(), context));
  }

  /**
   * Builds a {@link Calendar} object, with either the preset or set values of year, month
   * and day for date, and hour and minute for time.
   */
  private Calendar buildCalendar() {
    final Calendar calendar = Calendar.getInstance();
    // Interpret the date and time in the fixed time zone first:
    CalendarUtilsKt.applyTimeZone(calendar, DateFormats.osloTimeZone);
    // Set date or leave it default (today)?
    if (dateSet) {
      // Unset parts keep the values of the current moment from Calendar.getInstance.
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.DATE, day);
    }
    // Set time or leave it default (this minute/hour)?
    if (timeSet) {
      // SECOND and MILLISECOND are never reset, so they come from the moment buildCalendar runs,
      // and readValue can return different seconds on each call.
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      calendar.set(Calendar.MINUTE, minute);
    }
    // Switch the calendar back to the device time zone:
    CalendarUtilsKt.applyTimeZone(calendar, TimeZone.getDefault());
    return calendar;
  }
}
