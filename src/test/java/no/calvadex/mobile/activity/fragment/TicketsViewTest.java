package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.activity.fragment.TicketsTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ViewTicketActivity;
import no.calvadex.mobile.cloudbackup.EmailPreferences;
import no.calvadex.mobile.model.EmailAddress;
import no.calvadex.mobile.view.module.ClickableRow;
import no.calvadex.mobile.dialog.InspectionDialog;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import stubs.mobileservices.MobileServicesServer;

/**
 * Job 2: the picked-up ticket's screen shows its status, opens the inspection dialog, and sends
 * its receipt to the saved e-mail address through the details panel; one that has not started yet
 * is cancelled from its card.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsViewTest {
    private static MobileServicesServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServicesTestSupport.startServer();
    }

    @Test
    public void aValidTicketShowsItsStatusInspectionAndReceipt() throws Exception {
        ViewTicketActivity ticket = Robolectric.buildActivity(ViewTicketActivity.class,
                TicketsTestSupport.pickUpTicket(server)[1]).setup().get();
        View content = ticket.findViewById(R.id.content_grp);
        idleUntil(() -> content.getVisibility() == View.VISIBLE);
        assertEquals("Single ticket", ((TextView) ticket.findViewById(R.id.ticket_name_txt)).getText().toString());
        assertEquals(ticket.getString(R.string.ticket_headline_valid),
                ((TextView) ticket.findViewById(R.id.status_title_txt)).getText().toString());

        View fab = ticket.findViewById(R.id.inspection_fab);
        assertNotNull(fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        idleUntil(() -> InspectionDialog.Companion.find(ticket.getSupportFragmentManager()) != null);
        InspectionDialog inspection = InspectionDialog.Companion.find(ticket.getSupportFragmentManager());
        assertNotNull(inspection);
        inspection.dismiss();

        // the user saved an e-mail address before (its screen is another job)
        EmailPreferences.setEmailAddress(new EmailAddress("rider@example.no"), ticket);
        ticket.findViewById(R.id.show_details_btn).performClick();
        idleUntil(() -> ticket.findViewById(R.id.receipt_btn) != null && ticket.findViewById(R.id.receipt_btn).isShown());
        ticket.findViewById(R.id.receipt_btn).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !server.receipts().isEmpty());
        assertEquals(1, server.receipts().size());
        assertEquals("rider@example.no", server.receipts().get(0).get("Email"));
    }

    @Test
    public void aTicketThatHasNotStartedIsCancelled() throws Exception {
        ViewTicketActivity ticket = Robolectric.buildActivity(ViewTicketActivity.class,
                TicketsTestSupport.pickUpTicket(server, 3600)[1]).setup().get();
        TextView status = ticket.findViewById(R.id.status_title_txt);
        idleUntil(() -> status.getText().length() > 0);
        assertEquals(ticket.getString(R.string.starts_automatically_x), status.getText().toString());

        TicketsTestSupport.tap(row(ticket.findViewById(R.id.ticket_pnl), ticket.getString(R.string.cancel_ticket)));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ticket.getString(R.string.cancelled_cap_colon).equals(status.getText().toString()));
        assertEquals(ticket.getString(R.string.cancelled_cap_colon), status.getText().toString());
    }

    /** The action row of the ticket card with this label. */
    private static View row(View v, String label) {
        if (v instanceof ClickableRow && label.equals(((TextView) v.findViewById(R.id.label_txt)).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = row(((android.view.ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }
}
