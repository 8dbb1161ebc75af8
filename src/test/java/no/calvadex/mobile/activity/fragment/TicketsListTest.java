package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.activity.fragment.TicketsTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.MainActivity;
import no.calvadex.mobile.activity.ViewTicketActivity;
import no.calvadex.mobile.cloudbackup.EmailPreferences;
import no.calvadex.mobile.model.EmailAddress;
import no.calvadex.mobile.model.PickPurchasesHandler;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.view.module.PurchaseSuggestionPanel;
import no.calvadex.mobile.view.module.TicketSummaryPanel;
import stubs.mobileservices.MobileServicesServer;

/**
 * Job 1: after a ticket is picked up, the main list shows it with its countdown among the valid
 * tickets, and a "buy again" suggestion for it; a long press selects the suggestion and the action
 * bar's delete removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsListTest {
    private static MobileServicesServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServicesTestSupport.startServer();
    }

    @Test
    public void aPickedUpTicketIsListedAndItsSuggestionCanBeDeleted() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TicketsTestSupport.pickUpTicket(server)[0]).setup().get();
        RecyclerView list = main.findViewById(R.id.purchase_list_grp);
        idleUntil(() -> find(list, PurchaseSuggestionPanel.class) != null && find(list, TicketSummaryPanel.class) != null);
        assertEquals(View.GONE, main.findViewById(R.id.status_txt).getVisibility());
        TicketSummaryPanel ticket = find(list, TicketSummaryPanel.class);
        assertNotNull(ticket);
        assertEquals("Single ticket", ((TextView) ticket.findViewById(R.id.name_txt)).getText().toString());
        assertTrue(((TextView) ticket.findViewById(R.id.valid_txt)).getText().toString().matches("\\d+ min"));

        assertTrue(longPress(find(list, PurchaseSuggestionPanel.class)));
        idleUntil(() -> main.getWindow().getDecorView().findViewById(R.id.menu_delete) != null);
        main.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        idleUntil(() -> find(list, PurchaseSuggestionPanel.class) == null);
        assertEquals(null, find(list, PurchaseSuggestionPanel.class));
        assertNotNull(find(list, TicketSummaryPanel.class));
    }

    @Test
    public void receiptsOfSelectedTicketsAreSentAndExpiredTicketsDeleted() throws Exception {
        // a ticket for later is picked up and then cancelled on its screen: it turns invalid
        Intent[] opened = TicketsTestSupport.pickUpTicket(server, 3600);
        ViewTicketActivity ticket = Robolectric.buildActivity(ViewTicketActivity.class, opened[1]).setup().get();
        TextView status = ticket.findViewById(R.id.status_title_txt);
        idleUntil(() -> status.getText().length() > 0);
        TicketsTestSupport.tap(TicketsViewTest.row(ticket.findViewById(R.id.ticket_pnl), ticket.getString(R.string.cancel_ticket)));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ticket.getString(R.string.cancelled_cap_colon).equals(status.getText().toString()));
        ticket.finish();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened[0]).setup().get();
        RecyclerView list = main.findViewById(R.id.purchase_list_grp);
        idleUntil(() -> find(list, TicketSummaryPanel.class) != null);
        assertTrue(longPress(find(list, TicketSummaryPanel.class)));
        ListPurchasesFragment fragment = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ListPurchasesFragment) fragment = (ListPurchasesFragment) f;
        PickPurchasesHandler picked = fragment.pickPurchasesHandler;
        idleUntil(() -> picked.isActive() && !picked.getSelection().items.isEmpty());
        Menu menu = picked.actionMode.getMenu();
        assertTrue(menu.findItem(R.id.menu_send_receipt).isVisible());

        // the user saved an e-mail address before (its screen is another job)
        EmailPreferences.setEmailAddress(new EmailAddress("rider@example.no"), main);
        assertTrue(menu.performIdentifierAction(R.id.menu_send_receipt, 0));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !server.receipts().isEmpty());
        assertEquals("rider@example.no", server.receipts().get(server.receipts().size() - 1).get("Email"));

        // sending closes the selection; a new one offers deleting all expired tickets
        android.app.Dialog receiptDialog = ShadowDialog.getLatestDialog();
        idleUntil(() -> !picked.isActive());
        assertTrue(longPress(find(list, TicketSummaryPanel.class)));
        idleUntil(() -> picked.isActive() && !picked.getSelection().items.isEmpty());
        assertTrue(picked.actionMode.getMenu().performIdentifierAction(R.id.menu_delete_all_expired, 0));
        idleUntil(() -> ShadowDialog.getLatestDialog() != receiptDialog && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> find(list, TicketSummaryPanel.class) == null);
        assertNull(find(list, TicketSummaryPanel.class));
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static boolean longPress(View v) {
        if (v.isLongClickable()) return v.performLongClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (longPress(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }
}
