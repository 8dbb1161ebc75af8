package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.mobileservices.Billing;

/**
 * Job 5, renewing a ticket from its notification: the notification's renew action (2) opens the
 * renew page over the main screen; its button prices the same ticket again and opens the confirm
 * screen, whose order, paid, brings the new ticket starting when the old one ends.
 * A ticket type that has an associated-tickets address (the stand-in's extending action, 3) is an
 * additional-ticket type, whose purchases need two zones or more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayByCardTest.RecordedTaskStack.class)
public class RenewTicketTest {

    @After
    public void unpaidAgain() {
        Billing.paid = ref -> false;
    }

    @Test
    public void theRenewActionOpensTheRenewPageWhoseButtonOrdersTheSameTicketFromItsEnd() throws Exception {
        BuyFlow.server = ServicesTestSupport.startServer();
        TicketWrapper ticket = null;
        for (Intent i : TicketsTestSupport.pickUpCode(TicketsTestSupport.sellPickupCode(BuyFlow.server, 0, 2, 201, 120.0)))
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
        assertTrue(BuyFlow.dump(renew.getWindow().getDecorView()), shown.contains("24-hour ticket"));

        while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        renew.findViewById(R.id.renew_btn).performClick();
        Intent confirm = BuyFlow.nextStarted();
        assertEquals(ConfirmPurchaseActivity.class.getName(), confirm.getComponent().getClassName());
        // the same ticket again (type, zone, passenger), starting when this one runs out
        NewPurchaseDetails renewal = new NewPurchaseDetails(confirm.getBundleExtra(NewPurchaseDetails.getClassName()));
        assertEquals("24-hour ticket", renewal.action.name);
        assertEquals(1, renewal.getRouteZones().numberOfZones);
        assertTrue(renewal.profiles.hasPassengers());
        assertEquals(ticket.getExpiryMs() / 60000, renewal.getStartDate().getTimeInMillis() / 60000); // to the minute
        // as part of an additional ticket (an associated-ticket record) the same one-zone order is not complete
        android.os.Bundle asAdditional = confirm.getBundleExtra(NewPurchaseDetails.getClassName()).deepCopy();
        asAdditional.putBundle("NewAssociatedTicket", new android.os.Bundle());
        assertTrue(renewal.hasDiscount());
        assertFalse(new NewPurchaseDetails(asAdditional).hasDiscount());
        Activity summary = BuyFlow.open(confirm);
        String order = BuyFlow.texts(summary.findViewById(R.id.confirm_purchase_summary_view));
        assertTrue(order, order.contains("24-hour ticket") && order.contains("1 adult") && order.contains("120"));

        // paid by card, the server's new ticket is stored and shown; it starts when the old one ends
        Billing.paid = ref -> true;
        TicketWrapper renewed = PayByCardTest.ticketShown(PayByCardTest.payByCard(summary, null, Billing.OK_URL, Activity.RESULT_OK));
        assertTrue(renewed.getOrderId() != ticket.getOrderId());
        assertEquals("24-hour ticket", renewed.getTitle());
        assertEquals(ticket.getExpiryMs() / 60000, renewed.getStartMs() / 60000);
    }
}
