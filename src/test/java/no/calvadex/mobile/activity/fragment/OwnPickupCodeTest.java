package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.activity.fragment.TicketsTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.activity.ViewPickupCodeActivity;
import no.calvadex.mobile.cloudbackup.EmailPreferences;
import no.calvadex.mobile.service.ticket.TicketForegroundService;
import no.calvadex.mobile.model.EmailAddress;
import no.calvadex.mobile.view.module.PickupCodeSummaryPanel;
import stubs.mobileservices.Billing;
import stubs.mobileservices.MobileServicesServer;

/**
 * Issue 14, job 3: a pickup code this user buys (ticket sheet, "buy pickup code", ticket machine,
 * confirm, paid card page) is listed on the main screen; its screen shows the code and its status
 * (ready, cancelled, or used once the receiver picked it up, fetched from the server on return to
 * the screen), shares it, cancels it and e-mails its receipt. Issue 22: a second code of another
 * ticket type, paid with the card saved by the first, opens, is listed and cancels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayByCardTest.RecordedTaskStack.class) // the confirm screen opens the bought code through TaskStackBuilder
public class OwnPickupCodeTest {
    /** The bought code's row in the main list, tapped: its screen. */
    private static ViewPickupCodeActivity openBoughtCode() throws Exception {
        MainActivity main = TicketsTestSupport.buyPickupCode();
        PickupCodeSummaryPanel row = TicketsListTest.find(main.findViewById(R.id.purchase_list_grp), PickupCodeSummaryPanel.class);
        assertNotNull(row);
        TicketsTestSupport.tap(row);
        ViewPickupCodeActivity screen = TicketsTestSupport.follow(main, ViewPickupCodeActivity.class);
        TextView code = screen.findViewById(R.id.pickup_code_txt);
        idleUntil(() -> code.getText().length() > 0);
        return screen;
    }

    @Test
    public void aBoughtCodeIsListedShownAndShared() throws Exception {
        MainActivity main = TicketsTestSupport.buyPickupCode(); // ends once the code is listed
        // the paid purchase ends on the code's own screen, the purchase list under it
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null && ViewPickupCodeActivity.class.getName()
                .equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPickupCodeActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ViewPickupCodeActivity screen = Robolectric.buildActivity(ViewPickupCodeActivity.class, shown).setup().get();
        idleUntil(() -> ((TextView) screen.findViewById(R.id.pickup_code_txt)).getText().length() > 0);
        String code = ((TextView) screen.findViewById(R.id.pickup_code_txt)).getText().toString();
        assertTrue(code, code.matches("\\d{3}-\\d{4}"));
        assertEquals(screen.getString(R.string.pickup_code_status_ready),
                ((TextView) screen.findViewById(R.id.status_txt)).getText().toString());

        TicketsTestSupport.tap(TicketsViewTest.row(screen.findViewById(R.id.pickup_code_pnl), screen.getString(R.string.share)));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(code) && text.contains("PrePurchasedOrder/GetPrePurchasedTicketInfo/" + code));
    }

    @Test
    public void aSecondCodeOfAnotherTypeBoughtWithTheSavedCardOpensIsListedAndCancels() throws Exception {
        MainActivity main = TicketsTestSupport.buyPickupCode(); // a 24-hour ticket; the new card is saved with it
        openedCode(main, () -> { });
        Activity confirm = TicketsTestSupport.openPickupCodeConfirm(main, 0, 1); // a single ticket for a child
        TicketForegroundService service = BuyFlow.ticketService();
        ViewGroup root = confirm.findViewById(R.id.layout_root);
        Intent shown;
        Billing.paid = r -> true; // the saved card pays (only tests may)
        try {
            root.getChildAt(root.getChildCount() - 1).performClick();
            shown = openedCode(main, () -> BuyFlow.runStarted(service));
        } finally {
            Billing.paid = r -> false;
        }
        ViewPickupCodeActivity screen = Robolectric.buildActivity(ViewPickupCodeActivity.class, shown).setup().get();
        TextView code = screen.findViewById(R.id.pickup_code_txt);
        idleUntil(() -> code.getText().length() > 0);
        RecyclerView list = main.findViewById(R.id.purchase_list_grp);
        // the codes lie below the suggestions and their headlines: the user scrolls down to them
        idleUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return BuyFlow.texts(list).contains(code.getText());
        });
        assertTrue(BuyFlow.texts(list), BuyFlow.texts(list).contains(code.getText()));
        cancel(screen);
    }

    /** Waits until a paid purchase opens the bought code's screen (passing over the screens opened with it): its intent. */
    private static Intent openedCode(MainActivity main, Runnable meanwhile) throws Exception {
        Intent[] shown = new Intent[1];
        idleUntil(() -> {
            meanwhile.run();
            for (Intent i; (i = shadowOf(main.getApplication()).getNextStartedActivity()) != null; )
                if (ViewPickupCodeActivity.class.getName().equals(i.getComponent().getClassName())) shown[0] = i;
            return shown[0] != null;
        });
        assertNotNull("the code's screen did not open", shown[0]);
        return shown[0];
    }

    /** The code's "cancel" row and the dialog's yes: its status reads cancelled. */
    private static void cancel(ViewPickupCodeActivity screen) throws Exception {
        TicketsTestSupport.tap(TicketsViewTest.row(screen.findViewById(R.id.pickup_code_pnl), screen.getString(R.string.cancel_ticket)));
        TicketsTestSupport.confirmDialog();
        awaitStatus(screen, R.string.pickup_code_status_cancelled);
    }

    /** Waits until the code's status reads the given text. */
    private static void awaitStatus(ViewPickupCodeActivity screen, int text) throws Exception {
        TextView status = screen.findViewById(R.id.status_txt);
        String expected = screen.getString(text);
        idleUntil(() -> expected.equals(status.getText().toString()));
        assertEquals(expected, status.getText().toString());
    }

    @Test
    public void aCancelledCodeShowsItsNewStatus() throws Exception {
        ViewPickupCodeActivity screen = openBoughtCode();
        cancel(screen);
        // a cancelled code is bought again or deleted, no longer shared
        assertNotNull(TicketsViewTest.row(screen.findViewById(R.id.pickup_code_pnl), screen.getString(R.string.repeat_purchase)));
        assertEquals(null, TicketsViewTest.row(screen.findViewById(R.id.pickup_code_pnl), screen.getString(R.string.share)));
    }

    @Test
    public void aCodeTheReceiverPickedUpShowsAsUsed() throws Exception {
        MainActivity main = TicketsTestSupport.buyPickupCode();
        PickupCodeSummaryPanel row = TicketsListTest.find(main.findViewById(R.id.purchase_list_grp), PickupCodeSummaryPanel.class);
        TicketsTestSupport.tap(row);
        org.robolectric.android.controller.ActivityController<ViewPickupCodeActivity> opened =
                org.robolectric.Robolectric.buildActivity(ViewPickupCodeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ViewPickupCodeActivity screen = opened.get();
        TextView code = screen.findViewById(R.id.pickup_code_txt);
        idleUntil(() -> code.getText().length() > 0);
        // the receiver picks the ticket up on another phone; the statuses were last fetched minutes ago
        no.calvadex.mobile.service.ticket.OtherPhone receiver = new no.calvadex.mobile.service.ticket.OtherPhone(BuyFlow.server);
        TicketsTestSupport.call(BuyFlow.server, receiver.instanceId, "GET", "Order/GetPrePurchasedTicket/" + code.getText(), null);
        no.calvadex.mobile.base.PickupCodePrefs.Companion.setLastStatusUpdateMs(screen, System.currentTimeMillis() - 180_000L);

        opened.pause().resume(); // the user comes back to the screen
        awaitStatus(screen, R.string.pickup_code_status_used);
    }

    @Test
    public void theReceiptGoesToTheSavedAddress() throws Exception {
        ViewPickupCodeActivity screen = openBoughtCode();
        MobileServicesServer server = BuyFlow.server;
        int before = server.receipts().size();
        // the user saved an e-mail address before (its screen is another job)
        EmailPreferences.setEmailAddress(new EmailAddress("buyer@example.no"), screen);
        screen.findViewById(R.id.show_details_btn).performClick();
        idleUntil(() -> screen.findViewById(R.id.receipt_btn) != null && screen.findViewById(R.id.receipt_btn).isShown());
        screen.findViewById(R.id.receipt_btn).performClick();
        TicketsTestSupport.confirmDialog();
        idleUntil(() -> server.receipts().size() > before);
        assertEquals(before + 1, server.receipts().size());
        assertEquals("buyer@example.no", server.receipts().get(before).get("Email"));
    }
}
