package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.InitPayPalActivity;
import no.calvadex.mobile.activity.InvoicePaymentRegistrationActivity;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.service.ticket.TicketForegroundService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import stubs.mobileservices.Billing;

/**
 * Job 3, the other payment routes: a new user orders with Vipps, PayPal or invoice; each order
 * reaches its provider's stand-in, which answers unpaid, and the confirm screen shows that.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentRoutesTest {
    private static final int VIPPS = 2, PAYPAL = 3, INVOICE = 4;

    private Activity confirm;
    private TicketForegroundService service;

    @Test
    public void vippsOpensTheStandInsPageAndTheServerThenSaysUnpaid() throws Exception {
        ShadowActivity.IntentForResult vipps = order(VIPPS);
        // the payment page goes to the Vipps app as a link: the stand-in's page, which ends unpaid
        assertEquals(Intent.ACTION_VIEW, vipps.intent.getAction());
        assertEndsUnpaid(vipps.intent.getDataString());

        // back from Vipps the app asks the server to complete the order; it answers unpaid (1006)
        deliverResult(vipps, Activity.RESULT_OK);
        String[] shown = new String[1];
        assertTrue(shown[0], BuyFlow.await(() -> (shown[0] = dialogTexts()).contains("No money was taken")));
        assertTrue(shown[0], shown[0].contains(confirm.getString(R.string.dialog_retry_okbtn)));
    }

    @Test
    public void payPalIsCancelledByTheBraintreeStandInAndTheOrderStaysUnpaid() throws Exception {
        ShadowActivity.IntentForResult payPal = order(PAYPAL);
        assertEquals(InitPayPalActivity.class.getName(), payPal.intent.getComponent().getClassName());
        // the order's token goes to Braintree, for one payment of the order's price
        assertFalse(payPal.intent.getStringExtra("pt").isEmpty());
        assertEquals(18000, payPal.intent.getIntExtra("pc", 0));
        Activity screen = BuyFlow.open(payPal.intent);
        assertTrue(BuyFlow.await(screen::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(screen).getResultCode());
        BuyFlow.deliver(confirm, payPal, screen);
        assertStaysUnpaid();
    }

    @Test
    public void invoiceShowsTheAfterPayStandInsPageWhichEndsUnpaid() throws Exception {
        ShadowActivity.IntentForResult invoice = order(INVOICE);
        assertEquals(InvoicePaymentRegistrationActivity.class.getName(), invoice.intent.getComponent().getClassName());
        Activity screen = BuyFlow.open(invoice.intent);
        WebView web = screen.findViewById(R.id.arvato_webview);
        String page = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.contains("?token=") && page.contains("&platform=android"));
        assertEndsUnpaid(page);
        // without a registered phone the form cannot be sent; the user goes back
        assertFalse(screen.findViewById(R.id.next_btn).isEnabled());
        screen.finish();
        BuyFlow.deliver(confirm, invoice, screen);
        assertStaysUnpaid();
    }

    /** Starts as a new user, orders a 24-hour ticket, makes a PIN and picks the payment type in that row. */
    private ShadowActivity.IntentForResult order(int typeRow) throws Exception {
        installVipps();
        MainActivity main = BuyFlow.startMain();
        confirm = BuyFlow.openConfirm(main);
        BuyFlow.assertTermsLink(confirm);
        ViewGroup root = confirm.findViewById(R.id.layout_root);
        root.getChildAt(root.getChildCount() - 1).performClick();
        BuyFlow.createPin(confirm, "1234");
        ShadowActivity.IntentForResult pickRequest = BuyFlow.nextForResult(confirm);
        Activity methods = BuyFlow.open(pickRequest.intent);
        ViewGroup types = methods.findViewById(R.id.payment_grp);
        assertTrue(BuyFlow.texts(types), BuyFlow.await(() -> types.getChildCount() == 5));
        types.getChildAt(typeRow).findViewById(R.id.panel).performClick();
        assertTrue(BuyFlow.await(methods::isFinishing));

        service = BuyFlow.ticketService();
        BuyFlow.deliver(confirm, pickRequest, methods);
        for (int i = 0; i < 100; i++) {
            BuyFlow.runStarted(service);
            BuyFlow.answerPin(confirm, "1234");
            for (ShadowActivity.IntentForResult r; (r = Shadows.shadowOf(confirm).getNextStartedActivityForResult()) != null; ) {
                // earlier screens' requests are passed over: the payment screen is a provider's
                String screen = r.intent.getComponent() == null ? "" : r.intent.getComponent().getClassName();
                if (r.intent.getComponent() == null || screen.equals(InitPayPalActivity.class.getName())
                        || screen.equals(InvoicePaymentRegistrationActivity.class.getName())) return r;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no payment screen opened:\n" + BuyFlow.dump(confirm.getWindow().getDecorView()));
    }

    /** The Vipps app on the phone, new enough for the app. */
    private static void installVipps() {
        PackageInfo vipps = new PackageInfo();
        vipps.packageName = "no.dnb.vipps";
        vipps.versionName = "2.3";
        vipps.applicationInfo = new ApplicationInfo();
        vipps.applicationInfo.packageName = vipps.packageName;
        vipps.applicationInfo.enabled = true;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vipps);
    }

    /** The payment page is the billing stand-in's, and it sends the payer to the cancel address. */
    private static void assertEndsUnpaid(String page) throws Exception {
        assertTrue(page, page.startsWith(BuyFlow.server.baseUrl()));
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setInstanceFollowRedirects(false);
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").startsWith(Billing.CANCEL_URL));
    }

    private void deliverResult(ShadowActivity.IntentForResult request, int result) throws Exception {
        java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(confirm, request.requestCode, result, new Intent());
        for (int i = 0; i < 20; i++) {
            BuyFlow.runStarted(service);
            Thread.sleep(50);
        }
    }

    /** The confirm screen stays, its buy button ready again, and no ticket was asked for. */
    private void assertStaysUnpaid() throws Exception {
        for (int i = 0; i < 10; i++) BuyFlow.runStarted(service);
        assertFalse(confirm.isFinishing());
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(i.toString(), String.valueOf(i.getComponent()).contains("ViewTicket"));
        }
        ViewGroup root = confirm.findViewById(R.id.layout_root);
        assertTrue(BuyFlow.await(() -> root.getChildAt(root.getChildCount() - 1).isEnabled()));
    }

    private String dialogTexts() {
        StringBuilder b = new StringBuilder();
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) confirm).getSupportFragmentManager().getFragments()) {
            collect(f, b);
        }
        return b.toString();
    }

    private static void collect(androidx.fragment.app.Fragment f, StringBuilder b) {
        if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null) {
            b.append(BuyFlow.texts(((androidx.fragment.app.DialogFragment) f).getDialog().getWindow().getDecorView()));
        }
        for (androidx.fragment.app.Fragment c : f.getChildFragmentManager().getFragments()) collect(c, b);
    }
}
