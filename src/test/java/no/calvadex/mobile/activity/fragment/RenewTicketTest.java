package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ConfirmPurchaseActivity;
import no.calvadex.mobile.activity.RenewTicketActivity;
import no.calvadex.mobile.activity.TicketNotificationProxyActivity;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 5, renewing a ticket from its notification: the notification's renew action (2) opens the
 * renew page over the main screen; its button prices the same ticket again and opens the confirm screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RenewTicketTest {

    @Test
    public void theRenewActionOpensTheRenewPageAndItsButtonTheConfirmScreen() throws Exception {
        BuyFlow.server = ServicesTestSupport.startServer();
        TicketWrapper ticket = null;
        for (Intent i : TicketsTestSupport.pickUpTicket(BuyFlow.server))
            if (i.hasExtra(TicketWrapper.getClassName())) ticket = new TicketWrapper(i.getBundleExtra(TicketWrapper.getClassName()));
        assertTrue(ticket != null);

        Robolectric.buildActivity(TicketNotificationProxyActivity.class,
                TicketNotificationProxyActivity.createIntent(RuntimeEnvironment.getApplication(), 2, ticket)).setup();
        Intent next = BuyFlow.nextStarted();
        // the stack under the renew page starts at its parent, the main screen
        while (next != null && !RenewTicketActivity.class.getName().equals(next.getComponent().getClassName())) next = BuyFlow.nextStarted();
        assertTrue(next != null);
        Activity renew = BuyFlow.open(next);
        assertEquals(View.VISIBLE, renew.findViewById(R.id.layout_root).getVisibility());
        String shown = BuyFlow.texts(renew.findViewById(R.id.ticket_summary_pnl));
        assertTrue(BuyFlow.dump(renew.getWindow().getDecorView()), shown.contains("Single ticket"));

        while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        renew.findViewById(R.id.renew_btn).performClick();
        Intent confirm = BuyFlow.nextStarted();
        assertEquals(ConfirmPurchaseActivity.class.getName(), confirm.getComponent().getClassName());
        // the same ticket again (type, zone, passenger), starting when this one runs out
        NewPurchaseDetails renewal = new NewPurchaseDetails(confirm.getBundleExtra(NewPurchaseDetails.getClassName()));
        assertEquals("Single ticket", renewal.action.name);
        assertEquals(1, renewal.getRouteZones().numberOfZones);
        assertTrue(renewal.profiles.hasPassengers());
        assertEquals(ticket.getExpiryMs() / 60000, renewal.getStartDate().getTimeInMillis() / 60000); // to the minute
        Activity summary = BuyFlow.open(confirm);
        assertEquals(ConfirmPurchaseActivity.class, summary.getClass());
    }
}
