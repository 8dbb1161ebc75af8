/*
 * Shows a ticket with renewal options and starts a repeat purchase of that ticket. An intent built
 * by createActivityIntent carries the ticket as a bundle and a RenewAction name. onCreate rebuilds
 * the ticket from the hosting activity's intent, and onCreateView reads the action to either
 * reveal the layout (NONE) or go straight into the purchase query (FORWARD_RENEW).
 * onClickRepeatPurchase queries purchase details for the ticket and, once they load, opens the
 * confirm-purchase screen with a start date at the ticket's expiry. onActivityResult enters the
 * same purchase path for request code 4048, using a source rebuilt from the returned bundle.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.RenewTicketActivity;
import no.calvadex.mobile.loader.NoOpResultHandler;
import no.calvadex.mobile.data.callback.LoadingCallback;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.purchase.NPDSource;
import no.calvadex.mobile.purchase.PurchaseSync;
import no.calvadex.mobile.purchase.PurchaseWrapperSource;
import no.calvadex.mobile.purchase.ReceiptSummaryLoader;
import no.calvadex.mobile.util.DateUtils;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.ToolbarHelper;
import no.calvadex.mobile.view.module.TicketSummaryPanel;

public class RenewTicketFragment extends FragmentControllerBase {
  public final static String TAG = "RenewTicketFragment";
  private TicketWrapper ticket;
  private OfflineSnackbarController mOfflineSnackbarController;
  private ExceptionDialogHelper mDialogController;

  /**
   * The ticket travels as its own bundle under the key from
   * TicketWrapper.Companion.getClassName(), and the action travels as its enum name, so the
   * receiver restores them with new TicketWrapper(bundle) and RenewAction.valueOf.
   */
  public static Intent createActivityIntent(
    Context context,
    TicketWrapper ticket,
    RenewAction action) {

    Intent intent = new Intent(context, RenewTicketActivity.class);

    intent.putExtra(TicketWrapper.Companion.getClassName(), ticket.toBundle());
    intent.putExtra(RenewAction.ACTION_KEY, action.name());
    return intent;
  }

  /**
   * Decides how the fragment behaves when it opens: NONE shows the screen, and FORWARD_RENEW skips
   * it and goes directly to the purchase.
   */
  public enum RenewAction {
    NONE(0),
    FORWARD_RENEW(1);

    public static String ACTION_KEY = "Action";

    private int code;

    RenewAction(int i) {
      code = i;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Both controllers are registered before super.onCreate runs, and both are later handed to the
    // purchase callback so that load errors and offline state can be reported.
    mOfflineSnackbarController = addController(
        new OfflineSnackbarController(this));

    mDialogController = addController(new ExceptionDialogHelper(
      this,
      getErrorMessageReader()));


    super.onCreate(savedInstanceState);
    // The extras come from the activity's intent, not from fragment arguments, and the ticket
    // bundle must be present under the class-name key for the ticket to be rebuilt.
    Bundle bundle = getActivity().getIntent().getExtras();


    ticket = new TicketWrapper(
        bundle.getBundle(TicketWrapper.Companion.getClassName())
    );
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup viewGroup = (ViewGroup) inflater.inflate(
        R.layout.renew_ticket_fragment,
        container,
        false
    );


    viewGroup.findViewById(R.id.renew_btn).setOnClickListener(
        v -> onClickRepeatPurchase(
            NPDSource.NOTIFICATION_PAGE));

    viewGroup.findViewById(R.id.disable_ticket_notification_btn)
        .setOnClickListener(
            v -> startActivityForResult(
                TicketNotificationSettingsFragment.createActivityIntent(
                    v.getContext()), 0));


    // Without an action extra the method returns here, so the layout root is not made visible by
    // this method and purchase details are not loaded.
    if (!getActivity().getIntent().hasExtra(RenewAction.ACTION_KEY)) {
      return viewGroup;
    }


    // valueOf throws IllegalArgumentException if the extra holds a name that matches no constant.
    RenewAction renewAction = RenewAction.valueOf(
        getActivity().getIntent().getStringExtra(RenewAction.ACTION_KEY));
    switch (renewAction) {

      case NONE:
        setLayoutRootVisible(viewGroup);
        break;


      // The layout root stays hidden in this case, and the purchase query starts at once with the
      // NOTIFICATION_DIRECT source.
      case FORWARD_RENEW:
        onClickRepeatPurchase(
            NPDSource.NOTIFICATION_DIRECT);
        break;
    }


    ReceiptSummaryLoader.loadPurchaseDetails(this, new NoOpResultHandler());

    return viewGroup;
  }

  private void setLayoutRootVisible(ViewGroup viewGroup) {
    viewGroup.findViewById(R.id.layout_root)
        .setVisibility(View.VISIBLE);

    ToolbarHelper.getToolbar(getActivity())
        .setVisibility(View.VISIBLE);
  }

  @Override
  public void onResume() {
    super.onResume();

    updateTicketView();
  }

  /**
   * Runs on each resume, so the panel is rebound with the current time every time the screen
   * returns. It does nothing while there is no view or no summary panel in it.
   */
  private void updateTicketView() {
    if (getView() == null) {
      return;
    }


    TicketSummaryPanel summaryPanel = getView().findViewById(
        R.id.ticket_summary_pnl);


    if (summaryPanel == null) {
      return;
    }

    summaryPanel.bind(
        ticket,
        System.currentTimeMillis(),
        true);

    summaryPanel.setOnClickListener(
        v -> startActivity(ViewTicketFragment.Companion.createIntent(
            getContext(),
            ticket, false, null
        )));
  }


  private void onClickRepeatPurchase(
      NPDSource purchaseSource) {
    PurchaseSync.Companion.queryPurchases(
        new PurchaseWrapperSource(ticket, purchaseSource),
        new LoadingCallback<NewPurchaseDetails>(
            getContext(),
            this,
            mDialogController,
            mOfflineSnackbarController,
            purchaseSource.toBundle()) {
          @Override
          public void onDataLoaded(
              NewPurchaseDetails newPurchaseDetails) {
            // The new purchase begins where the current ticket ends, at its expiry time in millis.
            newPurchaseDetails.setStartDate(
                DateUtils.instance.calendarForMillis(ticket.getExpiryMs()));

            Intent purchaseActivity = ConfirmPurchaseFragment.createActivityIntent(
                appContext,
                newPurchaseDetails);

            // The action is read again from the activity intent at callback time, not from the
            // value seen in onCreateView.
            RenewAction renewAction = RenewAction.valueOf(
                getActivity().getIntent().getStringExtra(
                    RenewAction.ACTION_KEY));

            // For a forward renew the confirm screen replaces the whole task, so going back does
            // not return to this screen, whose layout was never shown.
            // overridePendingTransition(0, 0) asks for no transition animation.
            if (renewAction == RenewAction.FORWARD_RENEW) {
              purchaseActivity.addFlags(
                  Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


              getActivity().overridePendingTransition(0, 0);
            }

            startActivity(purchaseActivity);
          }
        });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);

    switch (requestCode) {
      // For request 4048 with RESULT_OK, the purchase source is rebuilt from the "returnPackage"
      // bundle and the purchase query runs again. Other result codes are ignored, and other
      // request codes go to the super implementation.
      case 4048:

        if (resultCode == Activity.RESULT_OK) {

          onClickRepeatPurchase(
              NPDSource.COMPANION.fromBundle(
                  data.getBundleExtra("returnPackage")));
        }
        break;

      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }
}
