/*
 * Shows a switch with a minutes picker for payment notifications, seeded from the stored
 * preferences. Each change is written back and then PaymentAlarmRefresher is asked to reschedule
 * alarms. The stored span is whole days and the picker works in minutes, so values are converted
 * by 1440 in each direction. A failed refresh shows the exception dialog under request code 3030,
 * and the result of that dialog closes the activity.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.PaymentNotificationSettingsActivity;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.cloudbackup.PaymentNotificationPreferences;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.loader.ResultHandler;
import no.calvadex.mobile.payment.PaymentAlarmRefresher;
import no.calvadex.mobile.view.module.SwitchChoiceMinutes;

public class PaymentNotificationSettingsFragment extends FragmentControllerBase
{
	public static final String TAG = "TicketNotificationSettingsFragment";

	private ExceptionDialogHelper mDialogController;
	private int minutesOnLoad;

	public static Intent createActivityIntent(final Context context)
	{
		return new Intent(context, PaymentNotificationSettingsActivity.class);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// The helper shows error dialogs and reports their dismissal as activity results under the
		// given request code.
		mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.payment_notification_settings_fragment, container, false);

		// Notification span is stored in days but picked in minutes
		((SwitchChoiceMinutes) root.findViewById(R.id.minutes_picker)).setChoice(PaymentNotificationPreferences.isPaymentNotificationEnabled(getActivity()), PaymentNotificationPreferences.getPaymentNotificationDays(getActivity()) * 1440, new SwitchChoiceMinutes.OnChoiceListener()
		{
			@Override
			public void onSwitchToggled(final boolean switchOn)
			{
				// The listener can fire after the view is gone, so the change is dropped then.
				if (getView() != null)
				{
					PaymentNotificationPreferences.setPaymentNotificationEnabled(getView().getContext(), switchOn);
					refreshPaymentAlarms();
				}
			}

			@Override
			public void onMinutesSelected(final int minutes)
			{
				if (getActivity() != null)
				{
					// Integer division truncates: 2000 minutes store 1 day, and any value under
					// 1440 stores 0 days.
					PaymentNotificationPreferences.setPaymentNotificationDays(getActivity(), minutes / 1440);
					refreshPaymentAlarms();
				}
			}

			private void refreshPaymentAlarms()
			{
				PaymentAlarmRefresher.refreshAlarms(PaymentNotificationSettingsFragment.this, new ResultHandler()
				{
					// A successful refresh needs no visible reaction.
					@Override
					public <T> void onSuccess()
					{
					}

					@Override
					public void onError(final AppException e)
					{
						mDialogController.handleExceptionForResult(e, 3030);
					}
				});
			}
		});

		return root;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch(requestCode)
		{
			// The error dialog's result closes the screen whatever resultCode it carries.
			case 3030:
				if (getActivity() != null)
					getActivity().finish();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
