/*
 * Drives TicketForegroundService through its start intents against a server started for each test,
 * and checks both the answer the service posts to a screen and the tickets stored afterwards.
 * setUp registers one Messenger per client class name; each handler copies the message, tags it
 * with that name and appends it to received. The run helper waits for any running task, clears
 * received, starts the command, and polls the main looper until a message for the expected client
 * arrives. Billing.paid decides whether payments succeed; tests switch it on and tearDown switches
 * it back off.
 */
package no.calvadex.mobile.service.ticket;

import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.calvadex.mobile.activity.fragment.ConfirmPurchaseFragment;
import no.calvadex.mobile.activity.fragment.ConfirmUsePickupCodeFragment;
import no.calvadex.mobile.activity.fragment.EnterPickupCodeFragment;
import no.calvadex.mobile.activity.fragment.ViewTicketFragment;
import no.calvadex.mobile.controller.fragment.RestoreController;
import no.calvadex.mobile.db.query.TicketQuery;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.favorites.CacheServiceManager;
import no.calvadex.mobile.favorites.ProductCache;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.model.ConfirmationState;
import no.calvadex.mobile.model.action.ProfileCounter;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.action.distance.Question;
import no.calvadex.mobile.model.action.distance.TicketMachineAction;
import no.calvadex.mobile.model.action.distance.TicketSelection;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.cache.data.products.CatalogData;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProductFilter;
import no.calvadex.mobile.model.payment.PaymentMethod;
import no.calvadex.mobile.model.payment2.PurchaseOrder;
import no.calvadex.mobile.model.payment2.SavedPaymentMethod;
import no.calvadex.mobile.model.room.TicketView;
import no.calvadex.mobile.model.ticket.Credentials;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.model.zone.ZoneOnly;
import no.calvadex.mobile.purchase.NPDSource;
import no.calvadex.mobile.purchase.NewPurchaseDetails;
import no.calvadex.mobile.purchase.TicketService;
import no.calvadex.mobile.service.ticket.request.TicketRequest;
import no.calvadex.mobile.view.module.ticketMachine.TicketMachineTab;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.mobileservices.Billing;
import stubs.mobileservices.MobileServicesServer;

/**
 * The ticket service's commands against the MobileServices stand-in: each answers the screen
 * that sent it (registered by class name, as the app's clients do) with its result or error.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketForegroundServiceTest {
    /**
     * One day in milliseconds (86,400 × 1000); adding it to the current time gives a start
     * tomorrow.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Created in setUp and stopped in tearDown; each OtherPhone in a test talks to this same
     * server.
     */
    private MobileServicesServer server;
    private Context context;
    private TicketForegroundService service;
    /** Messages the service sent, with the client they were sent to as their object. */
    private final List<Message> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ServicesTestSupport.startServer();
        context = ServicesTestSupport.freshApp();
        service = Robolectric.setupService(TicketForegroundService.class);
        // Only these five names are registered, so an answer the service sends to any other client
        // never reaches received.
        for (Class<?> client : new Class<?>[]{ConfirmPurchaseFragment.class, ViewTicketFragment.class,
                ConfirmUsePickupCodeFragment.class, EnterPickupCodeFragment.class, RestoreController.class}) {
            final String name = client.getName();
            // The handler is bound to the main looper, so nothing is delivered until the test
            // idles that looper, which run does on every poll.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // The looper recycles the original message after handleMessage returns, so a
                    // copy is kept; obj is then overwritten with the client name that run matches
                    // on.
                    Message copy = Message.obtain(msg);
                    copy.obj = name;
                    received.add(copy);
                }
            };
            // Registers directly in the registry's map under the class name, the key the service
            // answers to; the inner-class creation needs the registry instance.
            service.getClientRegistry().clients.put(name,
                    service.getClientRegistry().new ClientRegistration(new Messenger(handler), true));
        }
    }

    @After
    public void tearDown() {
        // Billing.paid is static, so without this reset a test that made payments succeed would
        // leave them succeeding for the next test.
        Billing.paid = ref -> false;
        server.stop();
    }

    @Test
    public void purchaseWaitsForThePaymentThenCompletesTheOrderIntoAStoredTicket() throws Exception {
        // The start is one day from now, in milliseconds.
        PurchaseOrder order = monthTicketOrder(System.currentTimeMillis() + DAY);

        // a new card payment: the service places the order and asks the screen for payment input
        Message m = run(TicketForegroundService.createPurchaseIntent(context, order), ConfirmPurchaseFragment.class);
        // describe(m) is the assertion message, so a failure here prints the stack trace of any
        // error the service sent instead of the input request.
        assertEquals(describe(m), PaymentMessage.PAYMENT_INPUT_REQUESTED, PaymentMessage.fromMessage(m));
        // The answer carries the placed order as a bundle; the rest of the test works on this
        // rebuilt order, not on the one first sent.
        PurchaseOrder placed = new PurchaseOrder(m.getData().getBundle(PurchaseOrder.TAG));
        assertTrue(placed.paymentBundle.getPaymentUrl().contains("Billing/Pay/"));

        // the payment page ended unpaid: completing the order fails, no ticket is stored
        placed.paymentBundle.setCompleted();
        // Billing.paid is still false here, so completing the order is refused by the server.
        m = run(TicketForegroundService.createPurchaseIntent(context, placed), ConfirmPurchaseFragment.class);
        assertEquals(PaymentMessage.EXCEPTION, PaymentMessage.fromMessage(m));
        // serverCode follows the error's cause chain to the server's response code; this step
        // expects 1006.
        assertEquals(1006, serverCode(m));
        assertTrue(storedTickets().isEmpty());

        // paid: the same order completes, the ticket is fetched and stored
        Billing.paid = ref -> true;
        // The very same placed order is sent again, now with payments set to succeed.
        m = run(TicketForegroundService.createPurchaseIntent(context, placed), ConfirmPurchaseFragment.class);
        assertEquals(PaymentMessage.PURCHASE_SUCCESS_VIEW_TICKET, PaymentMessage.fromMessage(m));
        // The success answer carries the fetched ticket in its FetchTicketResponse bundle.
        assertNotNull(new ConfirmationState(m.getData().getBundle("FetchTicketResponse")).storedTicket);
        assertEquals(1, storedTickets().size());
        // fetched now: its daily refresh is due a day from now, not from the ticket's start
        assertTrue(storedTickets().get(0).getRefreshExpiresAt() <= System.currentTimeMillis() + DAY);
    }

    @Test
    public void ticketViewCommandsChangeTheStoredTicketOrReportTheServersRefusal() throws Exception {
        // buy needs payments to succeed, so this comes before it.
        Billing.paid = ref -> true;
        long tomorrow = System.currentTimeMillis() + DAY;
        buy(monthTicketOrder(tomorrow));
        // This first view stays in use below: later commands take its order id and key even after
        // the start has changed.
        TicketView ticket = storedTickets().get(0);

        // a later start
        long later = (tomorrow + DAY) / 1000 * 1000;
        // Dividing by 1000 and multiplying back drops the milliseconds, e.g. 1,700,000,123,456
        // becomes 1,700,000,123,000, so the equality check below compares whole seconds.
        Message m = run(TicketForegroundService.createChangeStartDateIntent(context, new TicketUpdateParams(ticket, later)),
                ViewTicketFragment.class);
        assertEquals(TicketEvent.RELOAD_TICKET, TicketEvent.fromMessage(m));
        // The stored ticket is read again after the change; the view held in ticket keeps its old
        // start.
        assertEquals(later, storedTickets().get(0).getStartMs());

        // the daily update fetches the ticket again and passes the screen's follow-up on
        m = run(TicketForegroundService.createDailyUpdateIntent(context,
                new TicketViewParams(storedTickets().get(0), TicketViewParams.UpdateAction.DISPLAY_INSPECTION_DIALOG)),
                ViewTicketFragment.class);
        assertEquals(TicketEvent.RELOAD_TICKET, TicketEvent.fromMessage(m));
        // The follow-up comes back by name, stored under the UpdateAction class name as its key.
        assertEquals("DISPLAY_INSPECTION_DIALOG", m.getData().getString(TicketViewParams.UpdateAction.getClassName()));

        // one zone more: the server replaces the ticket by one for Sentrum - Fjellstad
        m = run(TicketForegroundService.createChangeZonesIntent(context, new ChangeTicketZonesRequest(ticket.getOrderId(),
                "Sentrum", ticket.secureTicket.getPrimaryKey(), 3, null, "Fjellstad", false)), ViewTicketFragment.class);
        assertEquals(TicketEvent.CHANGE_ZONES, TicketEvent.fromMessage(m));
        // Storage went from one ticket to two after the zone change.
        assertEquals(2, storedTickets().size());

        // this product's end cannot be set: the server's refusal reaches the screen
        m = run(TicketForegroundService.createChangeExpirationDateIntent(context,
                new TicketOrderParams(ticket.getOrderId(), later + DAY, ticket.secureTicket.getPrimaryKey())), ViewTicketFragment.class);
        // Still works from the first view's order id and key; the service turns the server's
        // refusal into an EXCEPTION event.
        assertEquals(TicketEvent.EXCEPTION, TicketEvent.fromMessage(m));
    }

    @Test
    public void downloadsPickUpACodeFromAnotherPhoneAndTheTicketsOfThisPhone() throws Exception {
        Billing.paid = ref -> true;
        OtherPhone buyer = new OtherPhone(server);
        // buySingleTicket takes its start in seconds, so the current time in milliseconds is
        // divided by 1000.
        String code = buyer.pickupCode(buyer.buySingleTicket(TicketOrderType.PRE_PURCHASE.code, System.currentTimeMillis() / 1000));

        Message m = run(TicketForegroundService.createPrePurchasedIntent(context, code), ConfirmUsePickupCodeFragment.class);
        // Picking up the code both answers the confirm screen and stores the ticket locally.
        assertEquals(TicketDetailMessage.VIEW_TICKET, TicketDetailMessage.fromMessage(m));
        assertEquals(1, storedTickets().size());

        // a code is picked up once
        m = run(TicketForegroundService.createPrePurchasedIntent(context, code), ConfirmUsePickupCodeFragment.class);
        // The same code sent a second time ends in an EXCEPTION answer.
        assertEquals(TicketDetailMessage.EXCEPTION, TicketDetailMessage.fromMessage(m));

        // customer service's download: the server's list of this phone's tickets, fetched again
        ServicesTestSupport.freshApp();
        // The download answers the pickup-code screen with a list message, not a single ticket.
        m = run(TicketForegroundService.createDownloadTicketIntent(context), EnterPickupCodeFragment.class);
        assertEquals(TicketListMessage.VIEW_TICKET_LIST, TicketListMessage.fromMessage(m));
        // Still exactly one stored ticket after the download.
        assertEquals(1, storedTickets().size());
    }

    @Test
    public void restoreMovesTheTicketsOfTheOldPhoneHere() throws Exception {
        Billing.paid = ref -> true;
        OtherPhone oldPhone = new OtherPhone(server);
        // Bought directly as a mobile ticket, not as a pickup code, so only a restore brings it
        // here.
        oldPhone.buySingleTicket(TicketOrderType.MOBILE_TICKET.code, System.currentTimeMillis() / 1000);
        oldPhone.savePin("2468");

        // the old phone's name with a wrong PIN code is refused
        Message m = run(TicketForegroundService.createRestoreIntent(context, TicketRequest.ofManual(
                new Credentials(oldPhone.instanceName, "1357"))), RestoreController.class);
        assertEquals(SummaryMessage.EXCEPTION, SummaryMessage.fromMessage(m));
        // With the wrong PIN the server answers 963, found through the error's cause chain.
        assertEquals(963, serverCode(m));

        m = run(TicketForegroundService.createRestoreIntent(context, TicketRequest.ofManual(
                new Credentials(oldPhone.instanceName, "2468"))), RestoreController.class);
        // The right name and PIN give a summary answer instead of an error.
        assertEquals(SummaryMessage.SUMMARY, SummaryMessage.fromMessage(m));
        // one ticket found
        assertEquals(1, m.getData().getBundle("ReconstructSummary").getInt("t"));
        // The restored ticket is now stored on this phone.
        assertEquals(1, storedTickets().size());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Starts the command and waits for its answer to the client (progress reports are skipped). */
    private Message run(Intent command, Class<?> client) throws Exception {
        // the service drops a command sent while the last one's task still runs: wait for it to end
        java.lang.reflect.Field current = TicketForegroundService.class.getDeclaredField("currentTask");
        // getDeclaredField with setAccessible reads the service's task field whatever its access
        // modifier.
        current.setAccessible(true);
        // At most 600 rounds of 50 ms, about 30 seconds; the wait ends as soon as no task is set
        // or its status is anything but RUNNING.
        for (int i = 0; i < 600 && current.get(service) != null
                && ((android.os.AsyncTask<?, ?, ?>) current.get(service)).getStatus() == android.os.AsyncTask.Status.RUNNING; i++) {
            // AsyncTask posts its result to the main thread and only becomes FINISHED there, so
            // the looper must be idled for the status to change.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Clearing first keeps an answer left over from the previous command from being taken for
        // this one.
        received.clear();
        // Starts the command with flags 0 and start id 1.
        service.onStartCommand(command, 0, 1);
        // Same 30-second bound; each round idles the main looper first so posted answers reach the
        // handlers before the scan.
        for (int i = 0; i < 600; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (Message m : received) {
                // Messages with what 1 are passed over only for RestoreController and
                // EnterPickupCodeFragment; for the other clients a what of 1 counts as the answer.
                if (client.getName().equals(m.obj) && !(m.what == 1 && client == RestoreController.class)
                        && !(m.what == 1 && client == EnterPickupCodeFragment.class)) {
                    return m;
                }
            }
            Thread.sleep(50);
        }
        // The failure lists everything that arrived, to show which client got answers instead.
        throw new AssertionError("no answer to " + client.getSimpleName() + "; got " + received);
    }

    /**
     * Payments must already be set to succeed, or the second run answers with an error and the
     * assertion fails.
     */
    private void buy(PurchaseOrder order) throws Exception {
        PurchaseOrder placed = new PurchaseOrder(run(TicketForegroundService.createPurchaseIntent(context, order),
                ConfirmPurchaseFragment.class).getData().getBundle(PurchaseOrder.TAG));
        placed.paymentBundle.setCompleted();
        assertEquals(PaymentMessage.PURCHASE_SUCCESS_VIEW_TICKET, PaymentMessage.fromMessage(
                run(TicketForegroundService.createPurchaseIntent(context, placed), ConfirmPurchaseFragment.class)));
    }

    /** The error a message carries, for the assertion messages. */
    private static String describe(Message m) {
        // The error travels under the key "exception"; a message without it yields null.
        Throwable e = (Throwable) m.getData().getSerializable("exception");
        // Messages without an error are described as such rather than failing on null.
        if (e == null) return "no error";
        java.io.StringWriter w = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(w));
        return w.toString();
    }

    /**
     * Returns -1 when the chain holds no AppServerException.
     */
    private static int serverCode(Message m) {
        Throwable e = (Throwable) m.getData().getSerializable("exception");
        while (e != null && !(e instanceof AppServerException)) e = e.getCause();
        // Walks causes until the first AppServerException, e.g. a wrapper whose cause is a server
        // error with code 963 gives 963.
        return e == null ? -1 : ((AppServerException) e).getResponseCode();
    }

    private List<TicketView> storedTickets() throws Exception {
        // Read on a worker thread via onWorker with an empty TicketQuery and the ACCEPT_EXPIRED
        // fetch policy.
        return onWorker(() -> TicketService.Companion.getTickets(context, new TicketQuery(),
                CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED).value);
    }

    /**
     * A 30-day ticket Sentrum - Nordby (two zones) for one adult, paid by a new Visa card, as the
     * ticket machine hands it to the confirm screen.
     */
    private PurchaseOrder monthTicketOrder(long startMillis) throws Exception {
        // The catalog is loaded from the server on a worker thread; action and product both come
        // from it.
        CatalogData catalog = onWorker(() -> ProductCache.loadProductsAndActions(context, new ProductFilter(),
                CacheServiceManager.FetchPolicy.NORMAL_UPDATED).value);
        ActionDef action = catalog.actions.findById(3);
        Product product = catalog.products.getProduct(3);

        // The route uses the ticket machine's from-to tab; its stops are set before the question
        // is built from them.
        TicketSelection route = new TicketSelection(action, TicketMachineTab.FROM_TO);
        route.setFrom(new ZoneOnly("Sentrum"));
        route.setTo(new ZoneOnly("Nordby"));
        // The question's single alternative has NrOfZones 2, Sentrum to Nordby, matching the
        // two-zone ticket described above.
        route.setDistanceInfo(new Question(new TicketMachineAction(TicketMachineTab.FROM_TO, action, route.fromStop,
                route.toStop, null, false, TicketOrderType.MOBILE_TICKET),
                "{\"DefaultPtID\":3,\"Question\":\"Choose your route\",\"Alternatives\":[{\"NrOfZones\":2,\"Via\":\"\","
                        + "\"Prefix\":\"\",\"ZoneFrom\":\"Sentrum\",\"ZoneTo\":\"Nordby\",\"ZoneVia\":\"\",\"AdjacentZones\":false}]}"));

        Bundle b = new Bundle();
        b.putBundle("ActionDef", action.toBundle());
        b.putBundle(NPDSource.getClassNameKey(), NPDSource.FRONT_BUTTON.toBundle());
        // The start time is passed to NewPurchaseDetails in the bundle under the key "s", in
        // milliseconds.
        b.putLong("s", startMillis);
        NewPurchaseDetails details = new NewPurchaseDetails(b);
        details.route = route;
        ProfileCounter adults = new ProfileCounter();
        // One adult profile, counted once, built on the chosen product.
        adults.addProfile(new DistanceProfile(catalog.products.profileTexts, 1, 1, 301, product), 1);
        details.profiles = adults;
        details.setProductTemplate(product);

        PurchaseOrder order = new PurchaseOrder(details);
        // The payment method is built from JSON as the server lists it, then wrapped as a saved
        // method.
        order.paymentMethod = new SavedPaymentMethod(PaymentMethod.fromJson(new JSONObject(
                "{\"MethodOfPaymentID\":1,\"Name\":\"Visa\",\"AllowsPaymentAgreement\":true}")), false);
        return order;
    }
}
