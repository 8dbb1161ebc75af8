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
import no.calvadex.mobile.view.module.CardNotificationPanel;
import no.calvadex.mobile.view.module.PurchaseSuggestionPanel;
import no.calvadex.mobile.view.module.TicketSummaryPanel;
import stubs.mobileservices.MobileServicesServer;

/**
 * Job 1: after a ticket is picked up, the main list shows it with its countdown among the valid
 * tickets, and a "buy again" suggestion for it; a long press selects the suggestion and the action
 * bar's delete removes it. The server's status answers show in the empty list as cards (upgrade
 * recommended from its RecommendedVersion header, required after a 904), and a maintenance answer
 * at the start shows the server's message.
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
        assertEquals(main.getString(R.string.delete), ((TextView) main.getWindow().getDecorView().findViewById(R.id.menu_delete)).getText().toString());
        main.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        // the list is submitted again after the delete; its rows (not the ones scrolled into view) hold the ticket alone
        String ticketAlone = "[" + no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup.TICKET_GROUP_VALID.key + "]";
        idleUntil(() -> ticketAlone.equals(groups(list)));
        assertEquals(ticketAlone, groups(list));
    }

    /** The groups of the rows the list's adapter holds, in order. */
    private static String groups(RecyclerView list) {
        java.util.List<Object> groups = new java.util.ArrayList<>();
        for (no.calvadex.mobile.model.room.PurchaseWrapper row : ((no.calvadex.mobile.activity.adapter.PurchaseAdapter<?>) list.getAdapter()).getCurrentList())
            groups.add(row == null ? null : row.purchaseGroup());
        return groups.toString();
    }

    @Test
    public void receiptsOfSelectedTicketsAreSentAndExpiredTicketsDeleted() throws Exception {
        // a ticket for later is picked up and then cancelled on its screen: it turns invalid
        Intent[] opened = TicketsTestSupport.pickUpTicket(server, 3600);
        ViewTicketActivity ticket = Robolectric.buildActivity(ViewTicketActivity.class, opened[1]).setup().get();
        TextView status = ticket.findViewById(R.id.status_title_txt);
        idleUntil(() -> status.getText().length() > 0);
        TicketsTestSupport.tap(TicketsViewTest.row(ticket.findViewById(R.id.ticket_pnl), ticket.getString(R.string.cancel_ticket)));
        TicketsTestSupport.confirmDialog();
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
        TicketsTestSupport.confirmDialog();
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

    /** A refresh asked for later replaces only pending refreshes: an update due now (a tap's) still runs with its callback. */
    @Test
    public void aLaterRefreshLeavesTheUpdateDueNowWithItsCallback() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TicketsTestSupport.startApp()).setup().get();
        ListPurchasesFragment fragment = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ListPurchasesFragment) fragment = (ListPurchasesFragment) f;
        boolean[] ran = {false};
        fragment.requestListUpdate$ticket_app(new ListPurchasesFragment.UpdateListRequest(true, 0, true, true, () -> {
            ran[0] = true;
            return kotlin.Unit.INSTANCE;
        }));
        fragment.requestListUpdate$ticket_app(new ListPurchasesFragment.UpdateListRequest(true, 15000, true, true, () -> kotlin.Unit.INSTANCE));
        idleUntil(() -> ran[0]);
        assertTrue(ran[0]);
    }

    @Test
    public void theServersUpgradeAnswersShowAsCardsInTheEmptyList() throws Exception {
        // the server recommends a newer version from its first answer on
        server.status = MobileServicesServer.Status.UPGRADE_RECOMMENDED;
        try {
            Intent start = TicketsTestSupport.startApp();
            // statistics stay on, as a new user has them (the setting is kept across tests)
            no.calvadex.mobile.cloudbackup.StatisticsPreferences.setStatisticsAccepted(org.robolectric.RuntimeEnvironment.getApplication(), true);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            CardNotificationPanel card = main.findViewById(R.id.card_pnl);
            idleUntil(card::isShown);
            // the statistics card comes first, its title shown without a tap; a tap shows its message
            assertEquals(main.getString(R.string.collect_statistics_card_title) + "\n", BuyFlow.texts(card));
            card.findViewById(R.id.compact_size_grp).performClick();
            assertTrue(BuyFlow.texts(card).contains(main.getString(R.string.collect_statistics_card_text, main.getString(R.string.app_owner))));
            // the user doesn't want to see it again
            assertTrue(tapLabel(card, main.getString(R.string.dont_show_again)));
            idleUntil(() -> !card.isShown());
            main.finish();

            MainActivity again = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            CardNotificationPanel recommended = again.findViewById(R.id.card_pnl);
            idleUntil(recommended::isShown);
            assertEquals(again.getString(R.string.dialog_upgrade_title), recommended.getTitle().toString());
            assertEquals(View.VISIBLE, again.findViewById(R.id.status_txt).getVisibility());
            again.finish();

            // now the server requires it: the next call (a pickup code) is refused with 904
            server.status = MobileServicesServer.Status.UPGRADE_REQUIRED;
            no.calvadex.mobile.activity.EnterPickupCodeActivity enter = TicketsTestSupport.openEnterPickupCode();
            ((no.calvadex.mobile.view.module.FormattedTextInput) enter.findViewById(R.id.pickup_code_input)).setInputText("123-4567");
            enter.findViewById(R.id.next_btn).performClick();
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && BuyFlow.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(enter.getString(R.string.dialog_upgrade_required_title)));
            enter.finish();

            MainActivity third = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            CardNotificationPanel required = third.findViewById(R.id.card_pnl);
            idleUntil(() -> required.isShown() && third.getString(R.string.dialog_upgrade_required_title).equals(required.getTitle().toString()));
            assertEquals(third.getString(R.string.dialog_upgrade_required_title), required.getTitle().toString());
        } finally {
            server.status = MobileServicesServer.Status.NORMAL;
        }
    }

    @Test
    public void aMaintenanceAnswerAtTheStartShowsTheServersMessage() throws Exception {
        server.status = MobileServicesServer.Status.MAINTENANCE;
        try {
            android.app.Application app = (android.app.Application) ServicesTestSupport.freshApp();
            Robolectric.buildActivity(no.calvadex.mobile.activity.LauncherActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            String shown = BuyFlow.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(shown, shown.startsWith("Maintenance\nWe are improving our services."));
            assertNull(org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity());
            // later calls stop on the phone until the server's retry time
            assertTrue(no.calvadex.mobile.base.MaintenancePrefs.getExpectedWorkingAt(app) > System.currentTimeMillis());
        } finally {
            server.status = MobileServicesServer.Status.NORMAL;
        }
    }

    /** Taps the button (or any text) with this label inside the view. */
    static boolean tapLabel(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners()) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (tapLabel(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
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
