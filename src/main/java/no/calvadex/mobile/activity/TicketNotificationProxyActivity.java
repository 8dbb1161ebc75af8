/*
 * Turns a tapped ticket notification into the right screen. It stores a null ticket id in
 * TicketNotificationPrefs, loads purchase details, and then builds and starts a task stack for the
 * target. The action extra chooses between settings, renew, renew-and-forward, and a default view.
 * The default view shows renewal for a renewable ticket with the "rn" flag, the ticket itself
 * otherwise, and the purchase list when no ticket came with the intent. createIntent packs the
 * action and ticket into the extras that openNotificationTarget reads.
 */
package no.calvadex.mobile.activity;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.activity.fragment.ListPurchasesFragment;
import no.calvadex.mobile.activity.fragment.RenewTicketFragment;
import no.calvadex.mobile.activity.fragment.SettingsFragment;
import no.calvadex.mobile.activity.fragment.ViewTicketFragment;
import no.calvadex.mobile.base.TicketNotificationPrefs;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.loader.ResultHandler;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.purchase.ReceiptSummaryLoader;

public class TicketNotificationProxyActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Runs before the load starts, so the stored ticket id is null by the time any target opens.
    TicketNotificationPrefs.setTicketIdReqNot(null, getContext());

    // Load remote changes, then open the notification's target whether this succeeds or fails
    ReceiptSummaryLoader.loadPurchaseDetails(this, new ResultHandler() {
      @Override
      public final <T> void onSuccess()
      {
        openNotificationTarget();
      }

      @Override
      public final void onError(AppException e)
      {
        openNotificationTarget();
      }
    });
  }

  private void openNotificationTarget()
  {
    Bundle ticketBundle = getIntent().getBundleExtra(TicketWrapper.getClassName());
    // A missing ticket bundle leaves ticket null, and the renew actions and the default view both
    // check for that.
    TicketWrapper ticket = ticketBundle != null ? new TicketWrapper(ticketBundle) : null;

    // "rn" defaults to false, and createIntent never sets it, so renewal in the default view
    // depends on the sender adding it separately.
    boolean renewable = getIntent().getBooleanExtra("rn", false);
    // The action defaults to 1 when absent, which matches no case, so the default view path is
    // taken.
    int action = getIntent().getIntExtra("a", 1);

    Intent[] intents;
    switch (action)
    {
      case 4:
        // Open the app settings
        Analytics.AnalyticsEvents.logNotificationInteraction(getContext(), ticket, "settings");
        Intent intent = SettingsFragment.createActivityIntent(getContext());
        // The settings intent gets NEW_TASK and CLEAR_TOP and is then wrapped in a one-entry stack
        // with no parent stack added.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intents = TaskStackBuilder.create(getContext())
                .addNextIntent(intent)
                .getIntents();
        startActivities(intents);
        // overridePendingTransition(0, 0) turns off the animation so the hop through this activity
        // is not shown.
        overridePendingTransition(0, 0);
        // Returning here skips the "view" analytics event and the default navigation below.
        return;
      case 2:
        // Renew the ticket, without a ticket fall back to the default view
        if (ticket != null)
        {
          Analytics.AnalyticsEvents.logNotificationInteraction(getContext(), ticket, "renew");
          intents = TaskStackBuilder.create(getContext())
                  .addParentStack(RenewTicketActivity.class)
                  .addNextIntent(RenewTicketFragment.createActivityIntent(getContext(), ticket, RenewTicketFragment.RenewAction.NONE))
                  .getIntents();
          startActivities(intents);
          overridePendingTransition(0, 0);
          return;
        }
        // With no ticket, action 2 breaks to the default view, which logs "view" and, because
        // ticket is null, opens the purchase list.
        break;
      case 3:
        // Renew the ticket and forward, without a ticket fall back to the default view
        if (ticket != null)
        {
          // Logged with the same "renew" label as action 2. Only the RenewAction given to the
          // fragment differs.
          Analytics.AnalyticsEvents.logNotificationInteraction(getContext(), ticket, "renew");
          intents = TaskStackBuilder.create(getContext())
                  .addParentStack(RenewTicketActivity.class)
                  .addNextIntent(RenewTicketFragment.createActivityIntent(getContext(), ticket, RenewTicketFragment.RenewAction.FORWARD_RENEW))
                  .getIntents();
          startActivities(intents);
          overridePendingTransition(0, 0);
          return;
        }
        break;
      default:
        break;
    }

    // Logged for every path that reaches here, including the renew actions that fell back because
    // no ticket was present.
    Analytics.AnalyticsEvents.logNotificationInteraction(getContext(), ticket, "view");

    if (ticket != null)
    {
      Context context = getContext();
      // Both conditions must hold. For example, action 1 with a ticket that is renewable now but
      // no "rn" extra still opens the plain ticket view.
      if (ticket.isRenewable(System.currentTimeMillis()) && renewable)
      {
        // If we want a renewable ticket show renew
        // Have to add RenewTicketActivity and RenewTicketFragment so that we create the correct back-stack
        intents = TaskStackBuilder.create(context)
                .addParentStack(RenewTicketActivity.class)
                .addNextIntent(RenewTicketFragment.createActivityIntent(context, ticket, RenewTicketFragment.RenewAction.NONE))
                .getIntents();
      }
      else
      {
        // Otherwise just show the ticket
        intents = TaskStackBuilder.create(context)
                .addNextIntent(ViewTicketFragment.Companion.createIntent(context, ticket, false, null))
                .getIntents();
      }
    }
    else
    {
      // ticket is null this mean no ticket in the bundle, so to avoid showing an intent pointing on nothing
      // Create intent from list purchases
      Context context = getContext();
      intents = TaskStackBuilder.create(context)
              .addNextIntent(ListPurchasesFragment.Companion.createIntent(context))
              .getIntents();
    }
    // Every path that did not return above starts its stack here, with the transition animation
    // turned off.
    startActivities(intents);
    overridePendingTransition(0, 0);
  }

  /**
   * Builds the intent that opens this proxy, with the action under "a" and the ticket bundle added
   * only when a ticket is given.
   */
  public static Intent createIntent(Context context, int action, TicketWrapper ticket)
  {
    Intent intent = new Intent(context, TicketNotificationProxyActivity.class);
    // setFlags replaces any existing flags, and CLEAR_TASK together with NEW_TASK starts the proxy
    // in a task whose earlier activities are cleared.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("a", action);
    if (ticket != null)
      intent.putExtra(TicketWrapper.getClassName(), ticket.toBundle());
    return intent;
  }
}
