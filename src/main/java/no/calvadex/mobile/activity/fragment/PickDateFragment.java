/*
 * Lets the user pick a date and time, starting from the DateTimeDialogData passed in the intent.
 * Pressing confirm returns the chosen instant as epoch milliseconds under TIME with RESULT_OK. The
 * date and time rows open picker dialogs. Results under request codes 3015 and 3016 are applied to
 * the shared currentPickedTime calendar as Oslo wall-clock fields, and both row labels are then
 * refreshed. The picked time survives recreation: onSaveInstanceState writes it and onCreateView
 * restores it.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.PickDateActivity;
import no.calvadex.mobile.model.DateTimeDialogData;
import no.calvadex.mobile.model.SpecifiedDateTimesValidForPurchase;
import no.calvadex.mobile.dialog.DatePickerFragment;
import no.calvadex.mobile.dialog.TimePickerFragment;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.CalendarUtilsKt;
import no.calvadex.mobile.view.module.ClickableRow;

public class PickDateFragment extends TicketFragment
{
	public static final String TAG = "PickDateFragment";
	/**
	 * Key used both for the saved instance state and for the millisecond value in the returned
	 * intent.
	 */
	public static final String TIME = "time";
	private static final String EXTRA_INFO = "ei";


	/**
	 * Assigned from setup.startDate without copying, so every change made here also mutates that
	 * same Calendar object.
	 */
	private Calendar currentPickedTime;
	private DateTimeDialogData setup;
	/**
	 * The extra text is only stored when non-empty, and onCreateView shows its text view only when
	 * the key is present.
	 */
	public static Intent createActivityIntent(final Context context, final DateTimeDialogData setup, final String extraInfoText)
	{
		final Intent result = new Intent(context, PickDateActivity.class);
		result.putExtra(DateTimeDialogData.Companion.getTag(), setup.toBundle());

		if (!TextUtils.isEmpty(extraInfoText))
			result.putExtra(EXTRA_INFO, extraInfoText);

		return result;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Bundle args = getActivity().getIntent().getExtras();
		// The setup is rebuilt from the intent bundle on every creation, so the start date is
		// reset before any saved state is applied.
		this.setup = new DateTimeDialogData(args.getBundle(DateTimeDialogData.Companion.getTag()));
		currentPickedTime = setup.startDate;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong(TIME, currentPickedTime.getTimeInMillis());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final Bundle extras = getActivity().getIntent().getExtras();
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.pick_date_fragment, container, false);

		((ClickableRow) root.findViewById(R.id.date_pnl)).setLabel(setup.dateTitle);
		((ClickableRow) root.findViewById(R.id.time_pnl)).setLabel(setup.timeTitle);
		((TextView) root.findViewById(R.id.infoTxt)).setText(setup.message);
		((Button) root.findViewById(R.id.confirmBtn)).setText(setup.buttonText);

		if (extras != null && extras.containsKey(EXTRA_INFO))
		{
			final TextView extraInfoTxt = root.findViewById(R.id.extraInfoTxt);
			extraInfoTxt.setText(extras.getString(EXTRA_INFO));
			extraInfoTxt.setVisibility(View.VISIBLE);
		}

		// Restored before updateDateTimeViews so the labels show the recovered time rather than
		// setup.startDate.
		if (savedInstanceState != null && savedInstanceState.containsKey(TIME))
			currentPickedTime.setTimeInMillis(savedInstanceState.getLong(TIME));

		updateDateTimeViews(root);

		root.findViewById(R.id.date_pnl).setOnClickListener(view -> {
			// The picker is given the valid date-times together with the current value.
			DatePickerFragment.Factory.newInstance(currentPickedTime, setup.validDateTimes, getContext()).showDialogFor(this);
		});

		root.findViewById(R.id.time_pnl).setOnClickListener(view -> {
			TimePickerFragment.Factory.newInstance(currentPickedTime, setup.validDateTimes, getContext()).showDialogFor(this);
		});

		root.findViewById(R.id.confirmBtn).setOnClickListener(view -> {
			// Returns epoch milliseconds, independent of time zone.
			getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(TIME, currentPickedTime.getTimeInMillis()));
			getActivity().finish();
		});

		return root;
	}

	/**
	 * Refreshes both sub-labels from currentPickedTime; called once at creation and after each
	 * picker result.
	 */
	private void updateDateTimeViews(final View view)
	{
		((ClickableRow) view.findViewById(R.id.date_pnl)).setSubLabel(CalendarUtilsKt.formatRelativeDay(currentPickedTime, getActivity()));
		((ClickableRow) view.findViewById(R.id.time_pnl)).setSubLabel(CalendarUtilsKt.formatNowOrTime(currentPickedTime, getActivity()));
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
		switch (requestCode)
		{
			case 3015: onPickStartDateDialogResult(resultCode, data); break;
			case 3016: onPickStartTimeDialog(resultCode, data); break;
			default: super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void onPickStartDateDialogResult(final int resultCode, final Intent data)
	{
		// A result missing any of the three fields, or not RESULT_OK, leaves the time unchanged.
		if (resultCode == Activity.RESULT_OK && data.hasExtra("ry") && data.hasExtra("rm") && data.hasExtra("rd"))
		{
			final int year = data.getIntExtra("ry", 0);
			final int month = data.getIntExtra("rm", 0);
			final int day = data.getIntExtra("rd", 0);

			// Switching to Oslo before set() makes year, month and day count as an Oslo calendar
			// date; switching back restores the default zone for display. The month goes straight
			// into Calendar.set, which counts January as 0.
			CalendarUtilsKt.applyTimeZone(currentPickedTime, DateFormats.OSLO_TIME_ZONE);
			currentPickedTime.set(year, month, day);
			CalendarUtilsKt.applyTimeZone(currentPickedTime, TimeZone.getDefault());

			// The new date may fall outside the purchasable times, so the value is moved to the
			// next valid time after it; copying the millis keeps the same Calendar object.
			currentPickedTime.setTimeInMillis(setup.validDateTimes.adjustToValid(SpecifiedDateTimesValidForPurchase.Direction.AFTER, currentPickedTime).getTimeInMillis());

			updateDateTimeViews(getView());
		}
	}

	private void onPickStartTimeDialog(final int resultCode, final Intent data)
	{
		// The minute arrives under "rm", the same key the date result uses for the month.
		if (resultCode == Activity.RESULT_OK && data.hasExtra("rhod") && data.hasExtra("rm"))
		{
			final int hourOfDay = data.getIntExtra("rhod", 0);
			final int minute = data.getIntExtra("rm", 0);

			// Same zone switch as for the date: picking 14 and 30 sets 14:30 in Oslo time,
			// whatever the device zone is.
			CalendarUtilsKt.applyTimeZone(currentPickedTime, DateFormats.OSLO_TIME_ZONE);
			currentPickedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			currentPickedTime.set(Calendar.MINUTE, minute);
			CalendarUtilsKt.applyTimeZone(currentPickedTime, TimeZone.getDefault());
			updateDateTimeViews(getView());
		}
	}
}
