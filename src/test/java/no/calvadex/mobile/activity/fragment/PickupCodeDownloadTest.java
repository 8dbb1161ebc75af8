package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static no.calvadex.mobile.activity.fragment.TicketsTestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.EnterPickupCodeActivity;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.base.PasswordPrefs;
import no.calvadex.mobile.favorites.SecurityServiceManager;
import no.calvadex.mobile.view.module.PickupCodeSummaryPanel;
import no.calvadex.mobile.view.module.TicketSummaryPanel;
import no.calvadex.mobile.activity.ViewTicketActivity;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import stubs.mobileservices.MobileServicesServer;

/**
 * Job 3 from the app's start: the navigation sheet's "download ticket" opens the code screen, a
 * code someone bought for this user is looked up, confirmed and picked up; the app opens the new
 * ticket over the ticket list. "Download from customer service" fetches the tickets the server
 * holds for this app into the list.
 */
@RunWith(RobolectricTestRunner.class)
public class PickupCodeDownloadTest {
    private static MobileServicesServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServicesTestSupport.startServer();
    }

    @Test
    public void aBoughtCodeIsPickedUpAsATicket() throws Exception {
        Intent[] opened = TicketsTestSupport.pickUpTicket(server);
        assertEquals(2, opened.length);
        assertEquals(MainActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(ViewTicketActivity.class.getName(), opened[1].getComponent().getClassName());
    }

    @Test
    public void ticketsOfThisAppComeBackFromCustomerService() throws Exception {
        MainActivity main = downloadFromCustomerService("");
        assertEquals("Single ticket", ((TextView) TicketsListTest.find(main.findViewById(R.id.purchase_list_grp),
                TicketSummaryPanel.class).findViewById(R.id.name_txt)).getText().toString());
    }

    @Test
    public void aPickupCodeThisAppBoughtComesBackFromCustomerService() throws Exception {
        MainActivity main = downloadFromCustomerService(",\"OrderType\":12");
        PickupCodeSummaryPanel code = TicketsListTest.find(main.findViewById(R.id.purchase_list_grp), PickupCodeSummaryPanel.class);
        assertNotNull(code);
        assertEquals("Single ticket", ((TextView) code.findViewById(R.id.name_txt)).getText().toString());
    }

    /** Customer service put a paid order (of the type the extra fields give) on this app's instance; the user downloads it. */
    private static MainActivity downloadFromCustomerService(String orderFields) throws Exception {
        EnterPickupCodeActivity enter = TicketsTestSupport.openEnterPickupCode();
        Application app = RuntimeEnvironment.getApplication();
        // customer service put a paid ticket on this app's instance
        String instanceId = (String) SecurityServiceManager.getInstanceId(app).value;
        String complete = TicketsTestSupport.call(server, instanceId, "POST", "Order/AddOrder", new JSONObject(
                "{\"ActionID\":1,\"Passengers\":[{\"ProductID\":101,\"ProfileID\":1,\"NrOfPassengers\":1}],"
                + "\"NrOfZones\":1,\"ZoneFrom\":\"Sentrum\",\"Price\":40.0,\"MethodOfPaymentID\":1" + orderFields + "}").toString())
                .getString("ConfirmationUrl");
        TicketsTestSupport.payAndComplete(server, instanceId, complete);

        TicketsTestSupport.TicketService service = new TicketsTestSupport.TicketService();
        PasswordPrefs.setLastSaved(app); // the user made a password before (another job)
        TicketsTestSupport.tap(enter.findViewById(R.id.download_cs_pnl));
        idleUntil(() -> service.deliver() > 0);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        MainActivity main = TicketsTestSupport.follow(enter, MainActivity.class);
        Class<? extends android.view.View> row = orderFields.isEmpty() ? TicketSummaryPanel.class : PickupCodeSummaryPanel.class;
        idleUntil(() -> TicketsListTest.find(main.findViewById(R.id.purchase_list_grp), row) != null);
        return main;
    }
}
