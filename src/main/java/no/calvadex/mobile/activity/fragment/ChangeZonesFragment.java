/*
 * Shows a screen for changing the zones of an existing ticket and hands the chosen change back to
 * the hosting activity. onCreate reads the ticket and the purchase details from the activity's
 * intent and registers the dialog and offline controllers. onViewCreated needs all of these,
 * because it builds a RouteCard from them. Each route edit calls onUserUpdate, which enables the
 * next button only when isValidRoute finds the entered route differs from the ticket in an
 * accepted way. Next opens a confirm dialog, and its OK result reaches onActivityResult, which
 * packs a ChangeTicketZonesRequest into the activity result and finishes the activity.
 */
package no.calvadex.mobile.activity.fragment;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import no.akt.aktbillett.R;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflineSnackbarController;
import no.calvadex.mobile.dialog.ConfirmDialog;
import no.calvadex.mobile.dialog.DialogText;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.zone.PickedZoneStop;
import no.calvadex.mobile.model.action.distance.TicketSelection;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.ticket2.TicketModel;
import no.calvadex.mobile.model.ticket2.ValidStatus;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.service.ticket.ChangeTicketZonesRequest;
import no.calvadex.mobile.util.DateFormats;
import no.calvadex.mobile.util.DateUtils;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.module.ticketMachine.RouteCard;

public final class ChangeZonesFragment extends FragmentControllerBase {
  public static final Companion Companion = new Companion((byte) 0);
  private static final String TAG = ChangeZonesFragment.class.getName();
  /**
   * Request code passed to the confirm dialog in onNextClick and matched in onActivityResult to
   * recognise its answer.
   */
  private static final int REQUEST_CONFIRM_CHANGE = 3068;
  private ExceptionDialogHelper dialogController;
  private OfflineSnackbarController offlineSnackbarController;
  private RouteCard routeCard;
  private NewPurchaseDetails newPurchaseDetails;
  private TicketWrapper ticket;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.change_zones, container, false);
  }

  @Override public void onViewCreated(final View view, Bundle savedInstanceState) {
    RouteCard.OnRouteChangeListener onRouteChangedListener = new RouteCard.OnRouteChangeListener() {
      @Override public void onValueChange(TicketSelection it) {
        onUserUpdate();
      }
    };
    // The controllers and purchase details come from onCreate; if the activity was null there,
    // newPurchaseDetails is still null when it is passed here.
    RouteCard localRouteCard = new RouteCard(dialogController, offlineSnackbarController, getFragmentSnackbar(), newPurchaseDetails, onRouteChangedListener);
    LinearLayout container = (LinearLayout) getView().findViewById(R.id.layout_root);
    // Index 0 places the route card above every child the layout already has.
    container.addView(localRouteCard, 0);
    localRouteCard.setVisibility(View.VISIBLE);
    routeCard = localRouteCard;

    // Ticket related stuff

    Long timestampMs = ticket.getTimestampMs();
    // Without a timestamp the method returns here, so the info text, the next button setup and
    // super.onViewCreated are all skipped.
    if (timestampMs == null) {
      return;
    }

    // The first day a change can take effect is the day after the ticket's timestamp; it is
    // formatted into the info text below.
    long firstPossibleTicketUpdate = DateUtils.DateCalculations.nextDayMillis(timestampMs);

    TextView expiryDateInfoView = (TextView)getView().findViewById(R.id.change_zones_info_txt);
    expiryDateInfoView.setText(getString(R.string.change_zones_info, DateFormats.formatDate(firstPossibleTicketUpdate)));

    Button nextButton = (Button)getView().findViewById(R.id.next_btn);
    // The button starts disabled and only onUserUpdate turns it on, once the entered route differs
    // from the ticket.
    nextButton.setEnabled(false);
    nextButton.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        onNextClick();
      }
    });
    super.onViewCreated(view, savedInstanceState);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    // addController registers each controller with the base class, and the returned references are
    // kept so the RouteCard can use them.
    offlineSnackbarController = addController(new OfflineSnackbarController(this));
    dialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));

    FragmentActivity activity = getActivity();
    if (activity != null) {
      // Both bundles are keyed by their class name, and a missing one throws
      // IllegalStateException, so the launching intent must carry both.
      Bundle ticketBundle = activity.getIntent().getBundleExtra(TicketWrapper.getClassName());
      if (ticketBundle == null) {
        throw new IllegalStateException();
      }
      ticket = new TicketWrapper(ticketBundle);
      Bundle purchaseDetailsBundle = activity.getIntent().getBundleExtra(NewPurchaseDetails.getClassName());
      if (purchaseDetailsBundle == null) {
        throw new IllegalStateException();
      }
      newPurchaseDetails = new NewPurchaseDetails(purchaseDetailsBundle);
    }
    super.onCreate(savedInstanceState);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
    // Only a confirmed change is handled; any other request or result goes straight to super.
    if (requestCode == REQUEST_CONFIRM_CHANGE && resultCode == Activity.RESULT_OK) {
      PickedZoneStop zoneFrom = routeCard.getEnteredRoute().fromStop;
      // With no from stop, no result is set and the activity stays open.
      if (zoneFrom == null) {
        return;
      }

      PickedZoneStop zoneTo;
      String via;
      Boolean isValidAllZones;

      via = routeCard.getEnteredRoute().getVia();
      // The far end is the to stop on the FROM_TO tab and the via stop on the ZONES tab.
      zoneTo = getToLocation(routeCard.getEnteredRoute());
      isValidAllZones = isValidAllZones();
      int tariffIndex = routeCard.getEnteredRoute().getTariffIndex();

      FragmentActivity activity = getActivity();
      if (activity != null) {
        // The result reuses resultCode, which is RESULT_OK here, and sends a null to-zone name
        // when no far end was picked.
        activity.setResult(resultCode, new Intent().putExtra(ChangeTicketZonesRequest.getClassName(),
            new ChangeTicketZonesRequest(
                ticket.ticket.getOrderId(),
                zoneFrom.getZoneName(),
                ticket.ticket.id,
                tariffIndex,
                via,
                zoneTo == null ? null : zoneTo.getZoneName(),
                isValidAllZones
            ).toBundle()));
      }
      FragmentActivity activity1 = getActivity();
      if (activity1 != null) activity1.finish();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void onNextClick() {
    TicketWrapper ticket = this.ticket;

    // The dialog appears only for a ticket that has no expiry, is currently VALID, has a duration
    // and is activatable or extendable; for any other ticket the click does nothing.
    if (!ticket.hasExpiry() && TicketModel.TicketHelper.currentStatus(ticket) == ValidStatus.VALID &&
        ticket.hasDuration() && (ticket.isActivatable() || ticket.isExtendable())) {

      Long timestampMs = ticket.getTimestampMs();
      if (timestampMs == null) {
        return;
      }
      long firstPossibleTicketUpdate = DateUtils.DateCalculations.nextDayMillis(timestampMs);
      DialogText dialogText = new DialogText();
      dialogText.withTitle(getString(R.string.change_zones_permanently));
      dialogText.withMessage(getString(R.string.change_zones_info, DateFormats.formatDate(firstPossibleTicketUpdate)));
      dialogText.positiveText = getString(R.string.confirm);
      dialogText.negativeText = getString(R.string.close);
      // showFor ties the dialog to this fragment, and a confirmed answer comes back through
      // onActivityResult with REQUEST_CONFIRM_CHANGE.
      ConfirmDialog.newInstance(dialogText).showFor(this, REQUEST_CONFIRM_CHANGE);
    }
  }

  /**
   * Register when something has changed in the cards.
   * Then we enable or disable the next button.
   */
  private void onUserUpdate() {
    Button next = (Button)getView().findViewById(R.id.next_btn);

    // The button state is recomputed from scratch on every route card change, so it can turn off
    // again.
    next.setEnabled(isValidRoute(ticket, routeCard.getEnteredRoute()));
  }

  private boolean isValidAllZones() {
    TicketSelection enteredRoute = routeCard.getEnteredRoute();
    // True when the chosen size equals the ticket's maxZones: the tariff index on FROM_TO, the
    // zone count on ZONES. For example, maxZones 4 and zone count 4 gives true, and a null
    // actionDef gives false.
    switch (enteredRoute.tab) {
      case FROM_TO: {
        int tariffIndex = routeCard.getEnteredRoute().getTariffIndex();
        ActionDef actionDef = ticket.actionDef;
        if (actionDef != null) {
          return tariffIndex == actionDef.maxZones;
        } else {
          return false;
        }
      }
      case ZONES: {
        int zoneCount = routeCard.getEnteredRoute().zoneCount;
        ActionDef actionDef = ticket.actionDef;
        if (actionDef != null) {
          return zoneCount == actionDef.maxZones;
        } else {
          return false;
        }
      }
      default:
        throw new NoWhenBranchMatchedException();
    }
  }

  /**
   * Returns true only when the entry differs from the ticket in a way the branches below accept; a
   * ticket's own route entered backwards is rejected first.
   */
  public boolean isValidRoute(TicketWrapper ticket, TicketSelection enteredRoute) {
    PickedZoneStop zoneFrom = enteredRoute.fromStop;
    PickedZoneStop zoneTo =  getToLocation(enteredRoute);
    if (isSameRouteButReversed(ticket, enteredRoute)) return false;

    String via;
    // On FROM_TO a change is a new from zone, a new to zone with the same from zone, or a
    // different non-empty via with both ends unchanged. For example, ticket A to B via X entered
    // as A to B via Y gives true, but with an empty via it gives false.
    switch (enteredRoute.tab) {
      case FROM_TO:
        via = enteredRoute.getVia();
        // A null via becomes empty so that the length check below works.
        if (via == null) via = "";
        //From has changed
        if (zoneFrom != null && !Intrinsics.areEqual(ticket.ticket.fromZoneName, zoneFrom.getZoneName())) {
          return true;
        } else if (Intrinsics.areEqual(ticket.ticket.fromZoneName, zoneFrom == null ? null : zoneFrom.getZoneName())
            && zoneTo != null && !Intrinsics.areEqual(ticket.ticket.toZoneName, zoneTo.getZoneName())) {
          //To has been changed
          return true;
        } else if (Intrinsics.areEqual(ticket.ticket.fromZoneName, zoneFrom == null ? null : zoneFrom.getZoneName())
            && Intrinsics.areEqual(ticket.ticket.toZoneName, zoneTo == null ? null : zoneTo.getZoneName())
            && ticket.ticket.via.length() > 0 && via.length() > 0
            && !Intrinsics.areEqual(ticket.ticket.via, via)) {
          //Intermediate has changed
          return true;
        }
        // A FROM_TO entry that matches none of the cases falls through to false.
        break;
      case ZONES:
        // On ZONES an entry with a missing end is never accepted.
        if (isIncompleteRouteCard(enteredRoute)) {
          return false;
        } else if (ticket.ticket.zoneCount == enteredRoute.zoneCount && !Intrinsics.areEqual(ticket.ticket.fromZoneName, zoneFrom == null ? null : zoneFrom.getZoneName()) && zoneFrom != null) {
          return true;
        } else if (ticket.ticket.zoneCount != enteredRoute.zoneCount) {
          ActionDef actionDef = ticket.actionDef;
          boolean newZoneAmountEqualsMaxTicketZones = actionDef != null && actionDef.maxZones == enteredRoute.zoneCount;
          if (newZoneAmountEqualsMaxTicketZones) {
            return true;
          }
        }
        // Same from zone with a new far end counts as a change.
        if (Intrinsics.areEqual(ticket.ticket.fromZoneName, zoneFrom == null ? null : zoneFrom.getZoneName()) && zoneTo != null && !Intrinsics.areEqual(ticket.ticket.toZoneName, zoneTo.getZoneName())) {
          return true;
        } else if (
            !Intrinsics.areEqual(ticket.ticket.fromZoneName, zoneFrom == null ? null : zoneFrom.getZoneName()) &&
            ticket.ticket.zoneCount == enteredRoute.zoneCount &&
            !Intrinsics.areEqual(ticket.ticket.toZoneName, zoneTo == null ? null : zoneTo.getZoneName()) &&
            !Intrinsics.areEqual(ticket.ticket.fromZoneName, zoneTo == null ? null : zoneTo.getZoneName()) &&
            !Intrinsics.areEqual(ticket.ticket.toZoneName, zoneFrom == null ? null : zoneFrom.getZoneName()) &&
            zoneFrom != null
            && zoneTo != null) {
          return true;
        } else if (zoneFrom != null && !Intrinsics.areEqual(ticket.ticket.fromZoneName, zoneFrom.getZoneName()) &&
            enteredRoute.zoneCount != ticket.ticket.zoneCount && zoneTo != null) {
          return true;
        } else if (ticket.ticket.zoneCount != enteredRoute.zoneCount && zoneFrom != null) {
          return true;
        }
    }
    return false;
  }

  private boolean isIncompleteRouteCard(TicketSelection enteredRoute) {
    // Two zones or tariff index 2 require both ends. For example, zone count 2 with no via stop
    // counts as incomplete, and zone count 3 with no via stop does not.
    return (enteredRoute.zoneCount == 2 || enteredRoute.getTariffIndex() == 2) && (enteredRoute.fromStop == null || getToLocation(enteredRoute) == null);
  }

  private boolean isSameRouteButReversed(TicketWrapper ticket, TicketSelection enteredRoute) {
    PickedZoneStop zoneFrom = enteredRoute.fromStop;
    PickedZoneStop zoneTo =  getToLocation(enteredRoute);
    if (zoneFrom != null && zoneTo != null) {
      // The ticket's zone count is compared with the entered tariff index. For example, a two-zone
      // ticket from A to B entered as B to A with tariff index 2 gives true.
      return ticket.ticket.zoneCount == enteredRoute.getTariffIndex() &&
          Intrinsics.areEqual(ticket.ticket.fromZoneName, zoneTo.getZoneName()) &&
          Intrinsics.areEqual(ticket.ticket.toZoneName, zoneFrom.getZoneName());
    } else {
      return false;
    }
  }

  private PickedZoneStop getToLocation(TicketSelection enteredRoute) {
    // Any tab other than the two handled throws NoWhenBranchMatchedException.
    switch (enteredRoute.tab) {
      case FROM_TO:
        return enteredRoute.toStop;
      case ZONES:
        return enteredRoute.viaStop;
      default:
        throw new NoWhenBranchMatchedException();
    }
  }

  /**
   * Holds no state; the byte constructor only delegates to the private one and is used for the
   * static instance.
   */
  public static final class Companion {
    private Companion() {}

    public Companion(byte marker) {
      this();
    }
  }
}
