/*
 * Hosts the ticket purchase fragment and titles the toolbar from the purchase details bundled in
 * the launching intent. When a transition returns from a stop picker, onActivityReenter hands the
 * picked stop to the fragment's route card, chosen by the request code that the card last issued.
 * Home finishes for a purchase tied to an existing ticket or for an app launched by a third party.
 * Otherwise it opens MainActivity with a clear-top intent.
 */
package no.calvadex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.TicketMachineFragment;
import no.calvadex.mobile.application.DataApplication;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.ToolbarHelper;
import no.calvadex.mobile.view.module.ticketMachine.RouteCard;

public class TicketMachineActivity extends SingleFragmentActivity<TicketMachineFragment>
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The purchase details are rebuilt from the bundle stored under NewPurchaseDetails' class
    // name.
    NewPurchaseDetails details = new NewPurchaseDetails(getIntent().getBundleExtra(NewPurchaseDetails.getClassName()));
    String name = null;
    // The action name becomes the title only when the route has at least one zone. With null route
    // zones or zero zones, the name stays null.
    if (details.getRouteZones() != null && details.getRouteZones().numberOfZones > 0)
      name = details.action.name;
    if (details.prePurchase)
    {
      // For a pre-purchase, the name is formatted into the pickup code ticket name string even
      // when it is null.
      String prePurchasedName = getString(R.string.pickup_code_ticket_name, name);
      ToolbarHelper.setupToolbarTitle(this, prePurchasedName, true);
    }
    else
      ToolbarHelper.setupToolbarTitle(this, name, true);
  }

  @Override
  public void onActivityReenter(int resultCode, Intent data)
  {
    // Called when this activity comes back through an activity transition, and it runs before any
    // result is delivered the usual way.
    super.onActivityReenter(resultCode, data);

    TicketMachineFragment fragment = getFragment();

    // Nothing is dispatched until the fragment has a route card.
    if (fragment.getRouteCard() != null)
    {
      RouteCard routeCard = fragment.getRouteCard();
      // Only successful results that carry the picked stop extra are dispatched, and any other
      // result is ignored here.
      if (resultCode == RESULT_OK && data.hasExtra("AbstractPickedZoneStop"))
      {
        // dispatch on the request the route card is waiting for
        switch (routeCard.lastRequestCode)
        {
          // Request codes 20 and 22 are both handled as a from-stop pick.
          case 20:
          case 22:
            routeCard.onFromPicked(resultCode, data);
            break;
          // Codes 21 and 24 are handled as a to-stop pick, and unlike the from branch the code
          // itself is passed along.
          case 21:
          case 24:
            routeCard.onToPicked(routeCard.lastRequestCode, resultCode, data);
            return;
          default:
            // Any other pending code is logged as a warning, and the result is dropped.
            Logger.logWarning("RCa", "Unknown plrc: " + routeCard.lastRequestCode);
            break;
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      // The purchase details are read from the intent again rather than kept from onCreate.
      NewPurchaseDetails details =  new NewPurchaseDetails(getIntent().getBundleExtra(NewPurchaseDetails.getClassName()));
      if (details.associatedTicket != null)
      {
        // A purchase tied to an existing ticket finishes back to the screen that launched it.
        finish();
      }
      else if (DataApplication.get(this).isLaunchedFromThirdParty())
      {
        // A third-party launch also finishes instead of opening the main screen.
        finish();
      }
      else
      {
        // In every other case the clear-top intent built by ToolbarHelper brings MainActivity
        // forward, and this activity does not call finish itself.
        Intent mainIntent = ToolbarHelper.createClearTopIntent(this, MainActivity.class, null);
        startActivity(mainIntent);
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
