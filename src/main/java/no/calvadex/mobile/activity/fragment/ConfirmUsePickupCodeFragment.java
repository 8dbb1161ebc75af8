/*
 * Shows the summary of a prepurchased ticket, read from the hosting activity's intent bundle, and
 * lets the user download it. Pressing download marks the terms of use as accepted if they are not
 * yet, and asks for a password first if none has been saved. It then shows a wait dialog and binds
 * to, or restarts, the ticket foreground service with a prepurchased-ticket intent. Replies come
 * back through a Handler that holds the fragment weakly. The handler unbinds, closes the dialog,
 * and then opens the ticket, shows an offline snackbar, or turns server errors into dialogs or a
 * return to pickup code entry. The messenger field holds the binding: it is set on first bind and
 * cleared on unbind and in onDestroy.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ConfirmUsePickupCodeActivity;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.pickup.TicketSummary;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.cloudbackup.TermsOfUsePreferences;
import no.calvadex.mobile.service.ServiceClientMessenger;
import no.calvadex.mobile.service.ticket.TicketDetailMessage;
import no.calvadex.mobile.service.ticket.TicketEvent;
import no.calvadex.mobile.service.ticket.TicketForegroundService;
import no.calvadex.mobile.dialog.DateSettingsDialog;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.dialog.WaitDialog;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.ViewUtils;
import no.calvadex.mobile.i.datetime.FragmentUtilsKt;
import no.calvadex.mobile.view.module.ticketMachine.ConfirmPurchaseSummaryView;

public class ConfirmUsePickupCodeFragment extends FragmentControllerBase {

  private static final String TAG = "ConfirmUsePickupCodeFragment";

  private ExceptionDialogHelper mDialogController;
  private OfflineSnackbarController mOfflineSnackbarController;
  private TicketSummary mTicketDetails;
  private ServiceClientMessenger ticketServiceClientMessenger;

  /**
   * Packs the summary into the "PickupCodeSummary" bundle extra, which onCreateView,
   * downloadAndShowTicket and the pickup-code error path all read back from the activity intent.
   */
  public static Intent createActivityIntent(Context context, TicketSummary ticketSummary) {
    Intent i = new Intent(context, ConfirmUsePickupCodeActivity.class);
    i.putExtra("PickupCodeSummary", ticketSummary.toBundle());
    return i;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    // Add dialog helper.
    mDialogController =
      addController(new ExceptionDialogHelper(this, this.getErrorMessageReader()));
    mOfflineSnackbarController = addController(new OfflineSnackbarController(this));

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    @Nullable ViewGroup container,
    @Nullable Bundle savedInstanceState
  ) {
    ViewGroup fragmentView = (ViewGroup) inflater.inflate(
      R.layout.confirm_use_pickup_code_fragment, container, false);

    // This copy feeds the summary view, the start-date text and the terms-of-use link in onStart;
    // the download path builds its own copy from the same extra.
    mTicketDetails = new TicketSummary(getActivity().getIntent().
        getBundleExtra("PickupCodeSummary"));

    ((ConfirmPurchaseSummaryView) fragmentView.findViewById(R.id.confirm_purchase_summary_view))
        .setPickupCodeSummary(mTicketDetails);

    setupStartTicketBeforeTextInfo(fragmentView);

    fragmentView.findViewById(R.id.download_ticket_btn).setOnClickListener(v -> {
      downloadAndShowTicket();
    });
    return fragmentView;
  }

  @Override
  public void onStart() {
    // onStart can run with no view; without this guard the lookup below would dereference null.
    if (getView() == null) {
      return;
    }
    ViewUtils.setTextOrHide(getView().findViewById(R.id.terms_of_use_link_txt),
        mTicketDetails.product.owner.getTermsOfUse());
    super.onStart();
  }

  /**
   * Picks one of four texts. With a startDate in the future the text says when the ticket starts;
   * with a past startDate it says when it started. Without a startDate, maxDaysStartDate 1 gives
   * the singular text, and for example 3 gives the plural text formatted with 3.
   */
  private void setupStartTicketBeforeTextInfo(ViewGroup fragmentView) {
    String startTicketText;
    if (mTicketDetails.startDate != null) {
      if (System.currentTimeMillis() < mTicketDetails.startDate) {
        startTicketText = this.getString(R.string.ticket_starts, DateFormats
            .formatDateAndTime(mTicketDetails.startDate, getContext()));
      } else {
        startTicketText = this.getString(R.string.ticket_started, DateFormats
            .formatDateAndTime(mTicketDetails.startDate, getContext()));
      }
    } else if (mTicketDetails.product.maxDaysStartDate == 1) {
      startTicketText = this.getString(R.string.start_ticket_before_singular);
    } else {
      startTicketText = this.getString(R.string.start_ticket_before_plural,
          mTicketDetails.product.maxDaysStartDate);
    }

    ((TextView) fragmentView.findViewById(R.id.start_ticket_before_info_txt))
        .setText(startTicketText);
  }

  /**
   * On first use this binds and passes startIntent along, which may be null when only reattaching
   * to a running service. Once a messenger exists, later calls just start the foreground service
   * again with the new intent.
   */
  private void bindToService(@Nullable Intent startIntent) {
    if (ticketServiceClientMessenger == null) {
      ticketServiceClientMessenger = ServiceClientMessenger.bind(
          new TicketServiceHandler(this),
          getContext(),
          getClass().getName(),
          TicketForegroundService.class,
          startIntent
      );
    } else {
      ContextCompat.startForegroundService(getActivity(), startIntent);
    }
  }

  @Override
  public void onDestroy() {
    // Drops the binding so the service no longer posts replies to a destroyed fragment.
    unbindFromService();

    super.onDestroy();
  }

  private void unbindFromService() {
    if (ticketServiceClientMessenger != null) {
      ticketServiceClientMessenger.unbind(getContext());
      ticketServiceClientMessenger = null;
    }
  }

  /**
   * Request a ticket from the server using prepurchased ticket.
   */
  private void downloadAndShowTicket() {
    // Steps run in order and each can stop the flow: fragment readiness, a non-empty ticket id,
    // terms acceptance, and an existing password. A missing password opens the password screen
    // with request code 2008, and an OK result there calls this method again.
    if (!FragmentUtilsKt.isReady(this)) {
      return;
    }

    TicketSummary pickupCodeSummary = new TicketSummary(getActivity().getIntent().
        getBundleExtra("PickupCodeSummary"));

    if (TextUtils.isEmpty(pickupCodeSummary.ticketId)) {
      Logger.logDebug(TAG, "Cannot download ticket without pickup code");
      return;
    }

    // If terms of use have not been accepted yet, start listener
    if (!TermsOfUsePreferences.isTermsOfUseAccepted(getContext())) {
      TermsOfUsePreferences.setTermsOfUseAccepted(getContext());
    }

    // If password has not yet been created start service when password dialog is dismissed.
    if (PasswordPrefs.getLastSaved(getContext()) == 0) {
      startActivityForResult(
          NewPasswordFragment.createActivityIntent(getContext(),
              NewPasswordFragment.PasswordMode.NEW_PASSWORD_PRIMARY),
          2008
      );
      return;
    }

    // Only one wait dialog is shown, so a repeated tap does not stack a second spinner.
    if (WaitDialog.WaitDialogFactory.find(getParentFragmentManager()) == null) {
      WaitDialog.WaitDialogFactory
          .newInstance(getString(R.string.dialog_downloading_ticket_spinner))
          .showFor(this, 3411);
    }
    bindToService(TicketForegroundService.createPrePurchasedIntent(
        getContext(),
        pickupCodeSummary.ticketId
     ));
  }

  private void handleTicketServiceMessage(Message msg) {
    if (!FragmentUtilsKt.isReady(this)) {
      return;
    }

    // Any reply, even an unrecognised one, ends this download round: the binding is released and
    // the spinner closed before the message is decoded.
    unbindFromService();

    WaitDialog waitDialog = WaitDialog.WaitDialogFactory.find(getParentFragmentManager());
    if (waitDialog != null) {
      waitDialog.dismissAllowingStateLoss();
    }

    TicketDetailMessage ticketMessage = TicketDetailMessage.fromMessage(msg);

    if (ticketMessage == null) {
      Logger
          .logDebug(TAG, "Message sent from TicketForegroundService is unrecognized. What: " +
              msg.what);
      return;
    }
    Logger.logInfo(TAG, "Got DownloadPrePurchaseTicketMessage: " + ticketMessage);

    // The payload carries a serialized "exception" for EXCEPTION replies and the ticket data that
    // TicketWrapper reads for VIEW_TICKET replies.
    final Bundle data = TicketEvent.getBundle(msg);
    switch (ticketMessage) {
      case EXCEPTION: {
        Exception e = (Exception) data.getSerializable("exception");
        if (e != null) {
          handleTicketServiceException(e);
        }
        break;
      }
      case VIEW_TICKET: {
        final Intent viewTicketIntent = ViewTicketFragment.Companion.createIntent(
            this.getContext(),
            new TicketWrapper(data),
            false,
            null
        );

        // Ensure that returning to ticket list from view ticket does not return to pickup code
        // flow.  Use task stack builder and raw intent to do this.
        TaskStackBuilder.create((Context) getActivity())
            .addNextIntent(ListPurchasesFragment.Companion.createIntent(getContext()))
            .addNextIntent(viewTicketIntent)
            .startActivities();
        break;
      }
      case LOST_NETWORK:
        // Request code 4056 is the one onActivityResult treats as a retry: an OK result for it
        // calls downloadAndShowTicket again.
        getFragmentSnackbar().show(
            mOfflineSnackbarController.showSnackbar(
              4056, (Bundle) null));
        return;
      default:
        break;
    }
  }

  /**
   * isAdded is checked first because the branches below need the activity, its resources and the
   * fragment manager. Server codes 201, 871 and 872 send the user back to pickup code entry with
   * the code and the response code. Code 50 shows a server error, 911 shows a date-settings dialog
   * (request 3011), 904 asks for an upgrade, and any other code gets the generic exception dialog.
   */
  private void handleTicketServiceException(Exception e) {
    if (!isAdded()) {
      return;
    }
    if (e instanceof AppServerException) {
      final AppServerException appServerException = (AppServerException) e;
      final int responseCode = appServerException.code;
      Logger.logInfo(TAG, "Handling app server response code: " + responseCode);
      switch (responseCode) {
        // The pickup code can not be used; go back to entering a pickup code.
        case 201:
        case 871:
        case 872: {
          final Bundle bundle = new Bundle();
          bundle.putString(
              "pickup_code",
              new TicketSummary(getActivity().
                  getIntent().getBundleExtra("PickupCodeSummary")).ticketId);
          bundle.putInt("responseCode", responseCode);
          final Intent intent = EnterPickupCodeFragment.Companion.createActivityIntent(getContext(), bundle);
          startActivity(intent);
          // Finishing the activity removes this confirmation screen, so back from pickup code
          // entry does not return here.
          getActivity().finish();
          break;
        }
        case 50:
          mDialogController.showServerError(appServerException, true);
          break;
        case 911: {
          if (getErrorMessageReader() != null) {
            getErrorMessageReader().handleException(appServerException, true, context -> {
              DialogText dialogText = new DialogText(context);
              dialogText.positiveText = getString(R.string.view_settings);
              dialogText.negativeText = getString(R.string.close);
              DateSettingsDialog.newInstance(dialogText).showFor(this, 3011);
            });
          }
          break;
        }
        case 904: {
            mDialogController.showUpgradeRequired(true);
            break;
        }
        default:
          mDialogController.showException(appServerException);
      }
    } else if (e instanceof AppException) {
      mDialogController.showException((AppException) e);
    } else {
      if (getActivity() != null) {
        Toast.makeText(getContext(), R.string.exception_server_error_title, Toast.LENGTH_SHORT)
            .show();
      }
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    // Reattaches to a service that is already running, for example after recreation, so its
    // pending reply still reaches this fragment. A null intent means nothing is started again.
    if (TicketForegroundService.isServiceRunning(getContext())) {
      bindToService(null);
    }
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * It is static and holds the fragment through a WeakReference, so queued messages do not keep a
   * destroyed fragment in memory.
   */
  protected static final class TicketServiceHandler extends Handler {

    private final WeakReference<ConfirmUsePickupCodeFragment> fragmentRef;

    public TicketServiceHandler(ConfirmUsePickupCodeFragment fragment) {
      this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public final void handleMessage(Message msg) {
      try {
        // If the fragment has been collected, get() returns null and the call throws the
        // NullPointerException that is caught and logged below.
        fragmentRef.get().handleTicketServiceMessage(msg);
      } catch (NullPointerException e) {
        Logger.logException(TAG, "Garbage collector cleaned up reference to fragment", e);
      }
    }
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
    // Request codes 2008 (password created) and 4056 (offline snackbar) retry the download on
    // RESULT_OK and are not passed on to super; every other code goes to the base class.
    switch (requestCode) {
      case 2008:
      case 4056:
        if (resultCode == Activity.RESULT_OK) {
          downloadAndShowTicket();
        }
        return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
}
