package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.activity.ViewTicketActivity;
import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.db.query.TicketFilter;
import no.calvadex.mobile.model.PaymentQueryData;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.payment.PaymentOptions;
import no.calvadex.mobile.activity.PaymentInputActivity;
import no.calvadex.mobile.service.ticket.TicketForegroundService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.mobileservices.Billing;

/**
 * Job 3: confirm and pay by card as a new user: a PIN first, then the payment method, the order
 * at the server and its card page, which the billing stand-in ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayByCardTest.RecordedTaskStack.class)
public class PayByCardTest {

    /**
     * Host part: Robolectric records the activities an activity starts with startActivities, but
     * not those of the framework's TaskStackBuilder, whose way through ContextImpl ends at a stub
     * activity service; the confirm screen opens the bought ticket that way. This hands the
     * builder's intents to its activity's startActivities, as the device does for the same user.
     */
    @Implements(android.app.TaskStackBuilder.class)
    public static class RecordedTaskStack {
        @RealObject
        private android.app.TaskStackBuilder real;

        @Implementation
        protected int startActivities(android.os.Bundle options, android.os.UserHandle user) {
            android.content.Context source = ReflectionHelpers.getField(real, "mSourceContext");
            source.startActivities(real.getIntents(), options);
            return 0;
        }
    }

    private TicketForegroundService service;

    @After
    public void unpaidAgain() {
        Billing.paid = ref -> false;
    }

    @Test
    public void theOrderReachesTheCardPageWhichAnswersUnpaid() throws Exception {
        Activity confirm = payByCard(Billing.CANCEL_URL, Activity.RESULT_CANCELED);
        // the confirm screen stays, with its order unpaid, and no ticket is on the device
        assertTrue(!confirm.isFinishing());
        assertEquals(0, ticketsOnDevice());
    }

    @Test
    public void aPaidCardPageGivesTheTicketFetchedConfirmedStoredAndShown() throws Exception {
        Billing.paid = ref -> true;
        Activity confirm = payByCard(Billing.OK_URL, Activity.RESULT_OK);
        // the service completes the order, fetches and confirms the ticket and stores it
        int stored = 0;
        for (int i = 0; i < 100 && stored == 0; i++) {
            BuyFlow.runStarted(service);
            stored = ticketsOnDevice();
            Thread.sleep(50);
        }
        assertEquals(1, stored);
        // and opens it: the ticket list with the stored ticket's view on top
        assertEquals(storedOrderId(), ticketShown(service).getOrderId());

        // Job 4: the card was saved as an agreement, and the payment picker offers it next time
        PaymentOptions options = new PaymentOptions();
        options.acceptsPaymentAgreement = true;
        options.euCustomer = true;
        Activity picker = BuyFlow.open(PickPaymentFragment.createActivityIntent(confirm,
                new PaymentQueryData(null, new TicketFilter(), options)));
        String[] shown = new String[1];
        boolean offered = BuyFlow.await(() -> (shown[0] = BuyFlow.texts(picker.getWindow().getDecorView())).contains("Visa"));
        assertTrue(BuyFlow.dump(picker.getWindow().getDecorView()), offered);
    }

    /** The ticket whose view the app opened after a purchase (through TaskStackBuilder.startActivities). */
    static TicketWrapper ticketShown(TicketForegroundService service) throws Exception {
        for (int i = 0; i < 200; i++) {
            BuyFlow.runStarted(service);
            for (Intent s; (s = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (ViewTicketActivity.class.getName().equals(s.getComponent().getClassName()))
                    return new TicketWrapper(s.getBundleExtra(TicketWrapper.bundleKey()));
            Thread.sleep(50);
        }
        throw new AssertionError("the ticket view did not open");
    }

    private static long storedOrderId() throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(() -> {
                try (Cursor c = AppDatabase.getWritableDatabase(RuntimeEnvironment.getApplication()).query("SELECT order_id FROM tickets")) {
                    c.moveToFirst();
                    return c.getLong(0);
                }
            }).get();
        } finally {
            worker.shutdown();
        }
    }

    private static int ticketsOnDevice() throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(() -> {
                try (Cursor c = AppDatabase.getWritableDatabase(RuntimeEnvironment.getApplication()).query("SELECT COUNT(*) FROM tickets")) {
                    c.moveToFirst();
                    return c.getInt(0);
                }
            }).get();
        } finally {
            worker.shutdown();
        }
    }

    private Activity payByCard(String expectedEnd, int expectedResult) throws Exception {
        MainActivity main = BuyFlow.startMain();
        Activity confirm = BuyFlow.openConfirm(main);
        service = payByCard(confirm, "1234", expectedEnd, expectedResult);
        return confirm;
    }

    /**
     * Buys the order of an open confirm screen by card: a new user makes the PIN first (pin not
     * null), picks Visa, the order reaches the server and its card page ends as the billing
     * stand-in says. Returns the ticket service the order runs in.
     */
    static TicketForegroundService payByCard(Activity confirm, String pin, String expectedEnd, int expectedResult) throws Exception {
        ViewGroup root = confirm.findViewById(R.id.layout_root);
        root.getChildAt(root.getChildCount() - 1).performClick();

        // a new user makes a PIN first, then picks how to pay
        if (pin != null) BuyFlow.createPin(confirm, pin);
        ShadowActivity.IntentForResult pickRequest = BuyFlow.nextForResult(confirm);
        Activity methods = BuyFlow.open(pickRequest.intent);
        ViewGroup types = methods.findViewById(R.id.payment_grp);
        assertTrue(BuyFlow.texts(types), BuyFlow.await(() -> BuyFlow.texts(types).contains("Visa")));
        types.getChildAt(0).findViewById(R.id.panel).performClick();
        assertTrue(BuyFlow.await(methods::isFinishing));

        TicketForegroundService service = BuyFlow.ticketService();
        BuyFlow.deliver(confirm, pickRequest, methods);
        ShadowActivity.IntentForResult cardRequest = null;
        for (int i = 0; i < 200 && cardRequest == null; i++) {
            BuyFlow.runStarted(service);
            if (pin != null) BuyFlow.answerPin(confirm, pin);
            for (ShadowActivity.IntentForResult r; (r = Shadows.shadowOf(confirm).getNextStartedActivityForResult()) != null; ) {
                if (PaymentInputActivity.class.getName().equals(r.intent.getComponent().getClassName())) cardRequest = r;
            }
            Thread.sleep(50);
        }
        assertTrue("the card page did not open", cardRequest != null);

        // the card page is the billing stand-in's; it ends at the app's cancel address
        Activity card = BuyFlow.open(cardRequest.intent);
        WebView web = card.findViewById(R.id.webView);
        String page = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(BuyFlow.server.baseUrl()));
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setInstanceFollowRedirects(false);
        String end = c.getHeaderField("Location");
        assertTrue(end, end.startsWith(expectedEnd));
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, end);
        assertTrue(card.isFinishing());
        assertEquals(expectedResult, Shadows.shadowOf(card).getResultCode());
        BuyFlow.deliver(confirm, cardRequest, card);
        return service;
    }
}
