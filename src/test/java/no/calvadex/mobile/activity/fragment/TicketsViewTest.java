/*
 * Robolectric tests that drive the ticket screen, ViewTicketActivity, against one mobile-services
 * server that is started once and shared by every test in the class. Each test picks up a ticket
 * through TicketsTestSupport and builds the activity from the intent that call returns. It waits
 * with idleUntil for the asynchronous screen to settle, taps action rows found by their label with
 * row, and then checks screen text, what the server recorded and the ticket stored in the app's
 * database. After an action that changes the ticket, a TicketsTestSupport.TicketService is polled
 * until deliver reports work before the new state is read. drainStarted empties the application's
 * record of started activities, so BuyFlow.nextStarted in a later test sees only that test's own
 * screens.
 */
package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static no.calvadex.mobile.activity.fragment.TicketsTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ViewTicketActivity;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.purchase.TicketService;
import no.calvadex.mobile.cloudbackup.EmailPreferences;
import no.calvadex.mobile.model.EmailAddress;
import no.calvadex.mobile.view.module.ClickableRow;
import no.calvadex.mobile.dialog.InspectionDialog;
import no.calvadex.mobile.dialog.alert.ClockSettingsDialog;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import stubs.mobileservices.MobileServicesServer;

/**
 * Job 2: the picked-up ticket's screen shows its status, opens the inspection dialog, sends its
 * receipt to the saved e-mail address through the details panel and offers only the actions its
 * product allows (extra zones open the ticket machine for the action that extends it); one that has not
 * started yet is moved to another day, started now, or cancelled from its card. A ticket last
 * refreshed over a day ago is refreshed by the ticket service when shown. A phone clock the server
 * finds wrong hides the ticket behind the clock warning. A ticket whose product allows more (the
 * stand-in's 7-day flex ticket) is ended at the coming midnight, bought again from its end and has
 * its zones changed on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsViewTest {
    /**
     * Kept for the whole class so tests can read what the server recorded, such as the receipt
     * requests.
     */
    private static MobileServicesServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServicesTestSupport.startServer();
    }

    @Test
    public void aValidTicketShowsItsStatusInspectionAndReceipt() throws Exception {
        // Element 1 of the array that pickUpTicket returns is the intent that opens this ticket's
        // screen; setup() takes the activity through create, start and resume.
        ViewTicketActivity ticket = Robolectric.buildActivity(ViewTicketActivity.class,
                TicketsTestSupport.pickUpTicket(server)[1]).setup().get();
        View content = ticket.findViewById(R.id.content_grp);
        // The content group becomes visible only after the asynchronous load, so the text views
        // are read after this wait.
        idleUntil(() -> content.getVisibility() == View.VISIBLE);
        assertEquals("Single ticket", ((TextView) ticket.findViewById(R.id.ticket_name_txt)).getText().toString());
        assertEquals(ticket.getString(R.string.ticket_headline_valid),
                ((TextView) ticket.findViewById(R.id.status_title_txt)).getText().toString());

        View fab = ticket.findViewById(R.id.inspection_fab);
        assertNotNull(fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        // The dialog is added through the fragment manager after the click, not during it, so the
        // test polls until it can be found.
        idleUntil(() -> InspectionDialog.Companion.find(ticket.getSupportFragmentManager()) != null);
        InspectionDialog inspection = InspectionDialog.Companion.find(ticket.getSupportFragmentManager());
        assertNotNull(inspection);
        inspection.dismiss();

        // the user saved an e-mail address before (its screen is another job)
        EmailPreferences.setEmailAddress(new EmailAddress("rider@example.no"), ticket);
        // Opening the details panel reveals the receipt button; isShown also requires every
        // ancestor to be visible, so a button inside a collapsed panel does not count.
        ticket.findViewById(R.id.show_details_btn).performClick();
        idleUntil(() -> ticket.findViewById(R.id.receipt_btn) != null && ticket.findViewById(R.id.receipt_btn).isShown());
        ticket.findViewById(R.id.receipt_btn).performClick();
        // The receipt request goes out only after the confirmation dialog is accepted, and the
        // server records it asynchronously, hence the wait on its receipts list.
        TicketsTestSupport.confirmDialog();
        idleUntil(() -> !server.receipts().isEmpty());
        // Exactly one receipt is expected, carrying the saved address in its Email field.
        assertEquals(1, server.receipts().size());
        assertEquals("rider@example.no", server.receipts().get(0).get("Email"));

        // the single ticket's product allows neither changing zones nor ending it early; extra
        // zones opens the ticket machine for the action that extends another ticket (id 3)
        View card = ticket.findViewById(R.id.ticket_pnl);
        // row returns null when no ClickableRow on the card has that exact label, so a null result
        // means the action is not offered.
        assertNull(row(card, ticket.getString(R.string.change_zones)));
        assertNull(row(card, ticket.getString(R.string.terminate_ticket)));
        TicketsTestSupport.tap(row(card, ticket.getString(R.string.extra_zones)));
        // BuyFlow.nextStarted returns the next intent the app started, here the one the
        // extra-zones row fired.
        android.content.Intent extra = BuyFlow.nextStarted();
        assertEquals(no.calvadex.mobile.activity.TicketMachineActivity.class.getName(), extra.getComponent().getClassName());
        // The purchase details travel as a bundle keyed by NewPurchaseDetails.getClassName();
        // rebuilding them exposes the chosen action's id.
        assertEquals(3, new no.calvadex.mobile.purchase.NewPurchaseDetails(
                extra.getBundleExtra(no.calvadex.mobile.purchase.NewPurchaseDetails.getClassName())).action.actionId);

        // the ticket goes along: the ticket machine asks for the whole route (the extending
        // purchase), and a route beyond the ticket's zone (Sentrum) counts two zones
        org.robolectric.Shadows.shadowOf(ticket.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission is granted before the machine opens, so its stop pickers can work;
        // open builds the activity from the extra-zones intent.
        android.app.Activity machine = BuyFlow.open(extra);
        assertEquals(machine.getString(R.string.pick_route), ((TextView) machine.findViewById(R.id.headline_txt)).getText().toString());
        BuyFlow.pickStop(machine, R.id.from_stop_grp, "Torget");
        BuyFlow.pickStop(machine, R.id.to_stop_grp, "Nordby skole");
        TextView zones = machine.findViewById(R.id.number_of_zones_txt);
        // The zone count is the last character of the label, so the test waits until it ends with
        // 2; the assertion below repeats the check so that a failure shows the text.
        idleUntil(() -> zones.getText().toString().endsWith("2"));
        assertTrue(zones.getText().toString(), zones.getText().toString().endsWith("2"));
        // the products for that route are shown to pick from
        assertTrue(BuyFlow.await(() -> machine.findViewById(R.id.product_list_card) != null && machine.findViewById(R.id.product_list_card).isShown()));
        BuyFlow.await(() -> machine.findViewById(R.id.next_btn).isEnabled());
        machine.findViewById(R.id.next_btn).performClick();
        // past the stop pickers started before: the confirm screen
        android.content.Intent confirm = BuyFlow.nextStarted();
        // Picking stops also started activities, so intents are skipped until the one for
        // ConfirmPurchaseActivity. If there is none, confirm ends up null and the next line fails.
        while (confirm != null && !no.calvadex.mobile.activity.ConfirmPurchaseActivity.class.getName().equals(confirm.getComponent().getClassName()))
            confirm = BuyFlow.nextStarted();
        no.calvadex.mobile.purchase.NewPurchaseDetails added = new no.calvadex.mobile.purchase.NewPurchaseDetails(
                confirm.getBundleExtra(no.calvadex.mobile.purchase.NewPurchaseDetails.getClassName()));
        assertNotNull(added.productTemplate);
        // The new purchase is linked to the picked-up ticket, whose action name shows which ticket
        // it extends.
        assertNotNull(added.associatedTicket.association);
        assertEquals("Single ticket", added.associatedTicket.state.actionDef.name);
    }

    @Test
    public void aTicketThatHasNotStartedIsCancelled() throws Exception {
        // The extra 3600 gives a ticket that has not started yet, which is why the status reads
        // starts_automatically_x.
        ViewTicketActivity ticket = Robolectric.buildActivity(ViewTicketActivity.class,
                TicketsTestSupport.pickUpTicket(server, 3600)[1]).setup().get();
        TextView status = ticket.findViewById(R.id.status_title_txt);
        // Any non-empty status means the screen has rendered the ticket's state.
        idleUntil(() -> status.getText().length() > 0);
        assertEquals(ticket.getString(R.string.starts_automatically_x), status.getText().toString());

        TicketsTestSupport.tap(row(ticket.findViewById(R.id.ticket_pnl), ticket.getString(R.string.cancel_ticket)));
        TicketsTestSupport.confirmDialog();
        // The cancellation result comes back asynchronously, so the test waits for the status to
        // change to the cancelled heading.
        idleUntil(() -> ticket.getString(R.string.cancelled_cap_colon).equals(status.getText().toString()));
        assertEquals(ticket.getString(R.string.cancelled_cap_colon), status.getText().toString());
    }

    @Test
    public void aPendingTicketsStartIsMovedAndThenStartedNow() throws Exception {
        ViewTicketActivity ticket = Robolectric.buildActivity(ViewTicketActivity.class,
                TicketsTestSupport.pickUpTicket(server, 3600)[1]).setup().get();
        TextView status = ticket.findViewById(R.id.status_title_txt);
        TextView when = ticket.findViewById(R.id.status_txt);
        idleUntil(() -> status.getText().length() > 0);
        String before = when.getText().toString();
        // Created before the action so that its deliver() can be polled until it reports the
        // update that follows.
        TicketsTestSupport.TicketService service = new TicketsTestSupport.TicketService();

        // change start time: the picker opens on the ticket's start; the user picks the next day
        TicketsTestSupport.tap(row(ticket.findViewById(R.id.ticket_pnl), ticket.getString(R.string.change_start_time)));
        // The start-time row launches the date picker for a result; nextForResult returns that
        // request, and open builds the picker from its intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = BuyFlow.nextForResult(ticket);
        no.calvadex.mobile.activity.PickDateActivity picker = (no.calvadex.mobile.activity.PickDateActivity) BuyFlow.open(request.intent);
        java.util.Calendar next = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Oslo"));
        // Now plus one hour (the ticket's start) plus 24 hours lands on the day after the start in
        // Oslo time. For example, at 22:30 the start is 23:30 and next is 23:30 the next day, so
        // its year, zero-based month and day are that next day. These are passed to the picker
        // fragment as the extras ry, rm and rd.
        next.setTimeInMillis(System.currentTimeMillis() + 3600_000L + 86400_000L);
        ((PickDateFragment) picker.getSupportFragmentManager().findFragmentByTag("single__secret")).onActivityResult(3015,
                android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("ry", next.get(java.util.Calendar.YEAR))
                        .putExtra("rm", next.get(java.util.Calendar.MONTH)).putExtra("rd", next.get(java.util.Calendar.DAY_OF_MONTH)));
        // Confirming finishes the picker with its result; deliver then hands that result to the
        // ticket screen for the recorded request.
        picker.findViewById(R.id.confirmBtn).performClick();
        BuyFlow.deliver(ticket, request, picker);
        idleUntil(() -> service.deliver() > 0);
        // The start text must both differ from the one captured before the change and be visible,
        // so a half-updated view does not pass.
        idleUntil(() -> !before.equals(when.getText().toString()) && when.isShown());
        assertEquals(ticket.getString(R.string.starts_automatically_x), status.getText().toString());
        assertNotEquals(before, when.getText().toString());

        TicketsTestSupport.tap(row(ticket.findViewById(R.id.ticket_pnl), ticket.getString(R.string.start_ticket_now)));
        TicketsTestSupport.confirmDialog();
        idleUntil(() -> service.deliver() > 0);
        idleUntil(() -> ticket.getString(R.string.ticket_headline_valid).equals(status.getText().toString()));
        assertEquals(ticket.getString(R.string.ticket_headline_valid), status.getText().toString());
    }

    @Test
    public void aTicketLastRefreshedOverADayAgoIsRefreshedWhenShown() throws Exception {
        android.content.Intent view = TicketsTestSupport.pickUpTicket(server)[1];
        // The stored ticket's id is read from the TicketWrapper bundle in the same intent that
        // opens the screen.
        int id = new TicketWrapper(view.getBundleExtra(TicketWrapper.bundleKey())).ticket.id;
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // a day and an hour went by since the stored ticket was last refreshed
        java.lang.reflect.Method stamp = TicketService.Companion.class.getDeclaredMethod("updateTicketDate",
                android.content.Context.class, int.class, long.class);
        // The date setter is not public, so reflection opens it before the call.
        stamp.setAccessible(true);
        // The refresh stamp is set 25 hours back through onWorker, so the stored ticket counts as
        // last refreshed over a day ago.
        onWorker(() -> stamp.invoke(null, app, id, System.currentTimeMillis() - 25 * 3600_000L));
        // The back-dated value is read back as the baseline for the check below.
        long stale = stored(app, id).getRefreshDate();

        TicketsTestSupport.TicketService service = new TicketsTestSupport.TicketService();
        ViewTicketActivity ticket = Robolectric.buildActivity(ViewTicketActivity.class, view).setup().get();
        idleUntil(() -> service.deliver() > 0);
        View content = ticket.findViewById(R.id.content_grp);
        idleUntil(() -> content.getVisibility() == View.VISIBLE);
        // A refresh to the present moves the date forward by about 25 hours, which is more than
        // 86400 whether the date is counted in seconds or in milliseconds.
        assertTrue(stored(app, id).getRefreshDate() > stale + 86400);
        assertEquals(ticket.getString(R.string.ticket_headline_valid),
                ((TextView) ticket.findViewById(R.id.status_title_txt)).getText().toString());
    }

    @Test
    public void aFlexTicketIsEndedAtTheComingMidnight() throws Exception {
        android.content.Intent view = TicketsTestSupport.pickUpFlexTicket(server)[1];
        int id = new TicketWrapper(view.getBundleExtra(TicketWrapper.bundleKey())).ticket.id;
        ViewTicketActivity ticket = Robolectric.buildActivity(ViewTicketActivity.class, view).setup().get();
        TextView when = ticket.findViewById(R.id.status_txt);
        idleUntil(() -> ticket.findViewById(R.id.content_grp).getVisibility() == View.VISIBLE);
        String before = when.getText().toString();
        TicketsTestSupport.TicketService service = new TicketsTestSupport.TicketService();

        // Ending the ticket is confirmed in a dialog, and the new end arrives through the ticket
        // service.
        TicketsTestSupport.tap(row(ticket.findViewById(R.id.ticket_pnl), ticket.getString(R.string.terminate_ticket)));
        TicketsTestSupport.confirmDialog();
        idleUntil(() -> service.deliver() > 0);
        idleUntil(() -> !before.equals(when.getText().toString()) && when.isShown());
        // the stand-in moved the end to the coming midnight; the app stored and shows it
        java.time.ZonedDateTime midnight = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Oslo")).plusDays(1)
                .atStartOfDay(java.time.ZoneId.of("Europe/Oslo"));
        // getValidEnd is compared with epoch seconds. For example, at 14:00 on some day the
        // expected value is 00:00 Oslo time at the start of the following day.
        assertEquals(midnight.toEpochSecond(), stored(RuntimeEnvironment.getApplication(), id).getValidEnd());
        // The shown end time must read midnight in its time part.
        assertTrue(when.getText().toString(), when.getText().toString().endsWith(" 00:00:00"));
        assertEquals(ticket.getString(R.string.ticket_headline_valid),
                ((TextView) ticket.findViewById(R.id.status_title_txt)).getText().toString());
        // Clears the started screens so later tests do not see them.
        drainStarted();
    }

    @Test
    public void aFlexTicketIsBoughtAgainFromItsEnd() throws Exception {
        android.content.Intent view = TicketsTestSupport.pickUpFlexTicket(server)[1];
        TicketWrapper bought = new TicketWrapper(view.getBundleExtra(TicketWrapper.bundleKey()));
        ViewTicketActivity ticket = Robolectric.buildActivity(ViewTicketActivity.class, view).setup().get();
        idleUntil(() -> ticket.findViewById(R.id.content_grp).getVisibility() == View.VISIBLE);

        // buy again: the confirm screen, the new ticket starting when this one ends
        TicketsTestSupport.tap(row(ticket.findViewById(R.id.ticket_pnl), ticket.getString(R.string.repeat_purchase)));
        android.content.Intent confirm = BuyFlow.nextStarted();
        assertEquals(no.calvadex.mobile.activity.ConfirmPurchaseActivity.class.getName(), confirm.getComponent().getClassName());
        no.calvadex.mobile.purchase.NewPurchaseDetails again = new no.calvadex.mobile.purchase.NewPurchaseDetails(
                confirm.getBundleExtra(no.calvadex.mobile.purchase.NewPurchaseDetails.getClassName()));
        // The times are compared in whole minutes. For example, 10:15:42.500 and 10:15:00 both
        // divide down to the same minute, so seconds and milliseconds lost on the way do not fail
        // the check.
        assertEquals(bought.getExpiryMs() / 60000, again.getStartDate().getTimeInMillis() / 60000);
        assertEquals("7-day flex ticket", again.action.name);
        drainStarted();
    }

    @Test
    public void aFlexTicketsZonesAreChangedOnTheServer() throws Exception {
        android.content.Intent view = TicketsTestSupport.pickUpFlexTicket(server)[1];
        TicketWrapper bought = new TicketWrapper(view.getBundleExtra(TicketWrapper.bundleKey()));
        int id = bought.ticket.id;
        long orderId = bought.ticket.getOrderId();
        ViewTicketActivity ticket = Robolectric.buildActivity(ViewTicketActivity.class, view).setup().get();
        idleUntil(() -> ticket.findViewById(R.id.content_grp).getVisibility() == View.VISIBLE);
        // The change-zones row opens a bottom sheet, and its menu item launches the zone change
        // for a result.
        TicketsTestSupport.tap(openChangeZonesSheet(ticket).findViewById(R.id.menu_change_zones));
        org.robolectric.shadows.ShadowActivity.IntentForResult request = BuyFlow.nextForResult(ticket);
        // the route card's location finder finds the permission given (as in the ticket machine tests)
        org.robolectric.Shadows.shadowOf(ticket.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted before open, so the route card finds it when the activity
        // starts.
        android.app.Activity change = BuyFlow.open(request.intent);
        assertEquals(no.calvadex.mobile.activity.ChangeZonesActivity.class, change.getClass());
        // from one zone (Sentrum) to Sentrum - Nordby: the server counts the zones
        BuyFlow.pickStop(change, R.id.from_stop_grp, "Torget");
        BuyFlow.pickStop(change, R.id.to_stop_grp, "Nordby skole");
        // Both conditions must hold together: next enabled and a zone count containing 2. On a
        // timeout, the dump of the view tree becomes the failure message.
        assertTrue(BuyFlow.dump(change.getWindow().getDecorView()), BuyFlow.await(() -> change.findViewById(R.id.next_btn).isEnabled()
                && BuyFlow.texts(change.findViewById(R.id.number_of_zones_txt)).contains("2")));
        change.findViewById(R.id.next_btn).performClick();
        // Pressing next shows an AlertDialog; the test waits until it is the latest dialog and is
        // showing before pressing its positive button.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Created just before the confirmation, so its deliver() can be polled for the server's
        // reply.
        TicketsTestSupport.TicketService service = new TicketsTestSupport.TicketService();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The change screen finishes itself once the change is confirmed; only then is its result
        // handed back with deliver.
        idleUntil(change::isFinishing);
        drainStarted();
        BuyFlow.deliver(ticket, request, change);
        idleUntil(() -> service.deliver() > 0);

        // the server replaced the ticket by a two-zone one, which the app stored in its place; it shows the list
        android.content.Intent list = BuyFlow.nextStarted();
        // Intents started along the way are skipped until the one for MainActivity, the ticket
        // list.
        while (list != null && !no.calvadex.mobile.activity.MainActivity.class.getName().equals(list.getComponent().getClassName()))
            list = BuyFlow.nextStarted();
        assertNotNull(list);
        // the list may show before the worker has stored the new ticket
        no.calvadex.mobile.model.room.Ticket[] changed = new no.calvadex.mobile.model.room.Ticket[1];
        // The stored ticket is reread until its order id exceeds the old one. A lookup that
        // throws, for example because no ticket comes back yet, counts as not yet.
        idleUntil(() -> {
            try {
                changed[0] = stored(RuntimeEnvironment.getApplication(), id);
                return changed[0].getOrderId() > orderId;
            } catch (Exception notYet) {
                return false;
            }
        });
        no.calvadex.mobile.model.room.Ticket now = changed[0];
        // Zones and quantity are joined into one string, so a single assertion shows all three on
        // failure.
        assertEquals("Sentrum-Nordby 2", now.getFromZone() + "-" + now.getToZone() + " " + now.getQuantity());
        assertTrue(now.getOrderId() > orderId);
        drainStarted();
    }

    /** Forgets the screens started so far, so that the next test's start sees only its own. */
    private static void drainStarted() {
        while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /**
     * Taps the card's change_zones row and returns the root view of the bottom sheet that opens,
     * found by its fragment tag.
     */
    private static View openChangeZonesSheet(ViewTicketActivity ticket) throws Exception {
        TicketsTestSupport.tap(row(ticket.findViewById(R.id.ticket_pnl), ticket.getString(R.string.change_zones)));
        String tag = no.calvadex.mobile.bottomsheet.ChangeZonesBottomSheetFragment.TAG;
        // The sheet is shown through a fragment transaction after the tap, so the test polls for
        // the tag before calling requireView.
        idleUntil(() -> ticket.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ticket.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    /**
     * Loads one ticket from the app's store through TicketService, with the WITH_FALLBACK fetch
     * policy, on a worker. It takes the first result, so it throws when no ticket with that id
     * comes back.
     */
    private static no.calvadex.mobile.model.room.Ticket stored(android.content.Context ctx, int id) throws Exception {
        no.calvadex.mobile.db.query.TicketQuery q = new no.calvadex.mobile.db.query.TicketQuery();
        q.setTicketIds(java.util.Collections.singletonList(id));
        return onWorker(() -> ((TicketWrapper) TicketService.Companion.getTickets(ctx, q,
                no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy.WITH_FALLBACK).value.get(0)).ticket);
    }

    /** The action row of the ticket card with this label. */
    static View row(View v, String label) {
        // Searches depth first in child order and returns the first ClickableRow whose label text
        // equals the given label exactly, or null if none does.
        if (v instanceof ClickableRow && label.equals(((TextView) v.findViewById(R.id.label_txt)).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = row(((android.view.ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }
}
