package no.calvadex.mobile.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.activity.PaymentInputActivity;
import no.calvadex.mobile.service.ticket.TicketForegroundService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import stubs.mobileservices.Billing;

/**
 * Job 4, a new payment method from the settings' picker: the agreement is created at the server and
 * its card page is the billing stand-in's. Job 3, the PIN before ordering: a saved agreement and a
 * price over the phone's password-free limit (175 kr unless set) ask for the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPaymentTest {
    private MainActivity main;
    private Activity settings;
    private int refsBefore;

    @After
    public void unpaidAgain() {
        Billing.paid = ref -> false;
    }

    @Test
    public void aNewCardReachesTheBillingStandInWhichAnswersUnpaidSoNothingIsSaved() throws Exception {
        Activity picker = addCard();
        // the picker shows its list again and stays; the settings have no saved method
        assertFalse(picker.isFinishing());
        assertTrue(BuyFlow.await(() -> picker.findViewById(R.id.list_grp).getVisibility() == View.VISIBLE));
        ViewGroup refs = settings.findViewById(R.id.payment_ref_grp);
        BuyFlow.idle();
        assertEquals(BuyFlow.texts(refs), refsBefore, refs.getChildCount());
    }

    @Test
    public void aSavedCardIsListedAndBuyingOverTheLimitWithItAsksForThePin() throws Exception {
        Billing.paid = ref -> true;
        Activity picker = addCard();
        assertTrue(BuyFlow.await(picker::isFinishing));
        ViewGroup refs = settings.findViewById(R.id.payment_ref_grp);
        assertTrue(BuyFlow.await(() -> refs.getChildCount() == refsBefore + 1));
        // named once, before its masked number
        assertTrue(BuyFlow.texts(refs), BuyFlow.texts(refs).contains("Visa **** ") && !BuyFlow.texts(refs).contains("Visa Visa"));

        // 180 kr with the saved card is over 175 kr: the PIN is asked before anything is ordered
        drain();
        no.calvadex.mobile.base.FareLimitPrefs.setFareLimitPassword(main, 175);
        Activity confirm = BuyFlow.openConfirm(main);
        DialogFragment pin = buy(confirm);
        assertNotNull("no PIN asked", pin);
        ((EditText) pin.getDialog().findViewById(R.id.password_edit)).setText("1234");
        ((AlertDialog) pin.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the agreement pays at once (the stand-in set paid): the ticket is fetched and stored
        assertTrue(ticketsStored(1));

    }

    /** A new user opens the settings, adds a payment method (making a PIN first) and picks Visa; the card page ends as the stand-in says. */
    private Activity addCard() throws Exception {
        main = BuyFlow.startMain();
        settings = BuyFlow.open(SettingsFragment.createActivityIntent(main));
        refsBefore = ((ViewGroup) settings.findViewById(R.id.payment_ref_grp)).getChildCount();
        SettingsScreens.tap(settings.findViewById(R.id.add_payment_ref_btn));
        BuyFlow.createPin(settings, "1234");
        ShadowActivity.IntentForResult pickRequest = BuyFlow.nextForResult(settings);
        assertEquals(1, pickRequest.intent.getIntExtra("m", -1));
        Activity picker = BuyFlow.open(pickRequest.intent);
        ViewGroup types = picker.findViewById(R.id.payment_grp);
        assertTrue(BuyFlow.await(() -> types.getChildCount() > 0));
        types.getChildAt(0).findViewById(R.id.panel).performClick();

        ShadowActivity.IntentForResult cardRequest = BuyFlow.nextForResult(picker);
        assertEquals(PaymentInputActivity.class.getName(), cardRequest.intent.getComponent().getClassName());
        Activity card = BuyFlow.open(cardRequest.intent);
        WebView web = card.findViewById(R.id.webView);
        String page = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(BuyFlow.server.baseUrl()) && page.contains("agreement-"));
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setInstanceFollowRedirects(false);
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        assertTrue(card.isFinishing());
        BuyFlow.deliver(picker, cardRequest, card);
        if (BuyFlow.await(picker::isFinishing)) BuyFlow.deliver(settings, pickRequest, picker);
        return picker;
    }

    private TicketForegroundService service;

    /** Forgets the screens started so far, so that the next one read is the next one opened. */
    private static void drain() {
        BuyFlow.idle();
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** Taps the buy button; the PIN dialog if one is asked (the service runs otherwise). */
    private DialogFragment buy(Activity confirm) throws Exception {
        ViewGroup root = confirm.findViewById(R.id.layout_root);
        View next = root.getChildAt(root.getChildCount() - 1);
        assertTrue(BuyFlow.await(next::isEnabled));
        if (service == null) service = BuyFlow.ticketService();
        next.performClick();
        DialogFragment[] found = new DialogFragment[1];
        BuyFlow.await(() -> (found[0] = BuyFlow.pinDialog((FragmentActivity) confirm)) != null);
        return found[0];
    }

    private boolean ticketsStored(int n) throws Exception {
        java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            for (int i = 0; i < 100; i++) {
                BuyFlow.runStarted(service);
                int stored = worker.submit(() -> {
                    try (android.database.Cursor c = no.calvadex.mobile.db.AppDatabase.getWritableDatabase(RuntimeEnvironment.getApplication())
                            .query("SELECT COUNT(*) FROM tickets")) {
                        c.moveToFirst();
                        return c.getInt(0);
                    }
                }).get();
                if (stored == n) return true;
                Thread.sleep(50);
            }
            return false;
        } finally {
            worker.shutdown();
        }
    }
}
