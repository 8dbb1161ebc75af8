/*
 * Drives the settings screens under Robolectric and checks what they show and store: the hub's
 * rows each start their sub-screen, the statistics row clears consent, an e-mail address is kept
 * only once the dialog accepts it, ticket notifications are kept per product group, a saved
 * payment method is renamed and deleted, and the chosen lead time schedules the notification
 * alarm. Each test opens activities through SettingsScreens.open, acts with tap, idle or the OK
 * button, and then polls with waitFor or shows, because the screens fill in from background work.
 * The context and server fields come from the superclass; private breadth-first searches find
 * views by type.
 */
package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.activity.fragment.SettingsScreens.nextStarted;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.open;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.EmailRegistrationActivity;
import no.calvadex.mobile.activity.ListRestoreActivity;
import no.calvadex.mobile.activity.PhoneRegistrationActivity;
import no.calvadex.mobile.activity.ReceiptSettingsActivity;
import no.calvadex.mobile.activity.SettingsActivity;
import no.calvadex.mobile.activity.StatisticsSettingsActivity;
import no.calvadex.mobile.activity.TicketNotificationSettingsActivity;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.cloudbackup.EmailPreferences;
import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.dialog.InstanceNameQrCodeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The settings hub of a new user: its rows, the instance name with its QR code, statistics consent, e-mail and ticket notifications. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest extends NewUserOnStandIn {
    @Test
    public void settingsShowTheInstanceAndOpenEachSubScreen() throws Exception {
        // Opens the hub with the intent the fragment builds; a new user has no phone number, so
        // the hint for that must appear.
        SettingsActivity settings = open(SettingsActivity.class, SettingsFragment.createActivityIntent(context));
        assertTrue(shows(settings, context.getString(R.string.no_phone_number_registered)));
        // The name must be non-empty, because any text contains the empty string and the shows
        // check below would then pass without proving anything.
        String name = InstanceNamePrefs.Companion.getInstanceName(context);
        assertFalse(name.isEmpty());
        assertTrue(shows(settings, name));

        // The two arrays are parallel: tapping rows[i] must start screens[i], so both must keep
        // the same length and order.
        int[] rows = {R.id.receipt_pnl, R.id.statistics_pnl, R.id.email_pnl, R.id.phone_pnl, R.id.restore_pnl};
        Class<?>[] screens = {ReceiptSettingsActivity.class, StatisticsSettingsActivity.class,
                EmailRegistrationActivity.class, PhoneRegistrationActivity.class, ListRestoreActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // tap redirects a ClickableRow to its inner panel; nextStarted then drains started
            // intents until one names the expected class, and fails the test if none arrives
            // within its wait.
            SettingsScreens.tap(settings.findViewById(rows[i]));
            // asSubclass narrows Class<?> to the bounded type nextStarted takes; it throws
            // ClassCastException for an entry that is not an Activity.
            nextStarted(screens[i].asSubclass(android.app.Activity.class));
        }

        // the QR code of the instance name (the dialog shows it on a light screen)
        settings.findViewById(R.id.instance_name_qr_code_btn).performClick();
        // Running the main looper lets the fragment transaction commit before the dialog is looked
        // up.
        SettingsScreens.idle();
        assertNotNull(InstanceNameQrCodeDialog.Companion.find(settings.getSupportFragmentManager()));
    }

    @Test
    public void statisticsConsentIsTurnedOffByItsSwitch() throws Exception {
        // The boolean this call returns is read as the consent state: true for a new user, and
        // false after one tap on the statistics row.
        assertTrue(StatisticsPreferences.createListener(context));
        StatisticsSettingsActivity screen = open(StatisticsSettingsActivity.class, null);
        // idle lets the toggle reach the stored setting before it is read back.
        SettingsScreens.tap(screen.findViewById(R.id.statistics_pnl));
        SettingsScreens.idle();
        assertFalse(StatisticsPreferences.createListener(context));
    }

    @Test
    public void emailIsSavedOnlyWhenValidAndGetsTheReceipts() throws Exception {
        // With a null intent, open builds an empty one and sets the component on it.
        EmailRegistrationActivity screen = open(EmailRegistrationActivity.class, null);
        assertTrue(shows(screen, context.getString(R.string.no_email_saved)));
        // clickFirstRow taps the first ClickableRow inside the card, in breadth-first order; that
        // row must open the address dialog.
        clickFirstRow(screen.findViewById(R.id.registration_card));
        DialogFragment dialog = SettingsScreens.dialog(screen);
        EditText edit = dialog.getDialog().findViewById(R.id.email_edit);

        // An unusable address: after OK the dialog must still be showing and nothing stored, where
        // null and empty both count as nothing stored.
        edit.setText("not-an-address");
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsScreens.idle();
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(EmailPreferences.readEmailAddress(context).address == null
                || EmailPreferences.readEmailAddress(context).address.isEmpty());

        // The same dialog and EditText are reused, which works only because the refused attempt
        // left the dialog open.
        edit.setText("rider@example.com");
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shows(screen, "rider@example.com"));
        assertEquals("rider@example.com", EmailPreferences.readEmailAddress(context).address);

        // receipts for every ticket go to that address, as the settings row then says
        ReceiptSettingsActivity receipts = open(ReceiptSettingsActivity.class, null);
        // The options fill in asynchronously; exactly three are expected, and the middle one
        // (index 1) is picked.
        android.view.ViewGroup options = receipts.findViewById(R.id.receipt_grp);
        assertTrue(SettingsScreens.waitFor(() -> options.getChildCount() == 3));
        options.getChildAt(1).performClick();
        // A new hub instance is opened after the choice, so its receipt row must reflect the
        // stored setting.
        SettingsActivity settings = open(SettingsActivity.class, SettingsFragment.createActivityIntent(context));
        assertTrue(shows(settings, "Send a receipt for every ticket"));
    }

    /**
     * Breadth-first search from list_grp for the first SwitchChoiceMinutes whose visible text
     * contains the name; it returns null when none matches, which the waitFor callers read as not
     * loaded yet.
     */
    private static no.calvadex.mobile.view.module.SwitchChoiceMinutes group(android.app.Activity screen, String name) {
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(screen.findViewById(R.id.list_grp));
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof no.calvadex.mobile.view.module.SwitchChoiceMinutes && SettingsScreens.texts(v).contains(name)) {
                return (no.calvadex.mobile.view.module.SwitchChoiceMinutes) v;
            }
            // Children are queued even for a group that did not match, so groups nested inside it
            // are searched too.
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Breadth-first, so the Switch nearest the root of the group wins, ties going to the earlier
     * child; null when the group holds none.
     */
    private static android.widget.Switch mainSwitch(View group) {
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(group);
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof android.widget.Switch) return (android.widget.Switch) v;
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void ticketNotificationsAreSetPerProductGroup() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, SettingsFragment.createActivityIntent(context));
        // the row opens its screen once the product groups are loaded
        assertTrue(SettingsScreens.waitFor(() -> settings.findViewById(R.id.ticket_notification_pnl).findViewById(R.id.panel).hasOnClickListeners()));
        SettingsScreens.tap(settings.findViewById(R.id.ticket_notification_pnl));
        // The returned intent is kept and used to open the screen twice below.
        Intent next = nextStarted(TicketNotificationSettingsActivity.class);
        TicketNotificationSettingsActivity screen = open(TicketNotificationSettingsActivity.class, next);
        // Both groups must exist before their switches are read, since group returns null until
        // the list has loaded.
        assertTrue(SettingsScreens.waitFor(() -> group(screen, "Period tickets") != null && group(screen, "Short tickets") != null));
        // both groups are on by default; the period tickets are turned off
        assertTrue(mainSwitch(group(screen, "Short tickets")).isChecked());
        mainSwitch(group(screen, "Period tickets")).performClick();
        SettingsScreens.idle();

        // A new activity from the same intent, so the switch states must come from what was
        // stored, not from the earlier views.
        TicketNotificationSettingsActivity again = open(TicketNotificationSettingsActivity.class, next);
        assertTrue(SettingsScreens.waitFor(() -> group(again, "Period tickets") != null));
        assertFalse(mainSwitch(group(again, "Period tickets")).isChecked());
        assertTrue(mainSwitch(group(again, "Short tickets")).isChecked());
    }

    /**
     * Taps the row, takes the popup Robolectric last recorded, requires the item to be visible,
     * then calls the popup's click listener directly with that item, so the item is selected
     * without a rendered popup.
     */
    private static void menu(View row, int item) {
        SettingsScreens.tap(row);
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no menu", popup);
        assertTrue("item not offered", popup.getMenu().findItem(item).isVisible());
        org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        SettingsScreens.idle();
    }

    @Test
    public void savedPaymentMethodIsRenamedAndDeleted() throws Exception {
        TicketsTestSupport.savedAgreement(context, server, 1); // a card: external methods (Vipps, PayPal, invoice) are not renamed
        SettingsActivity settings = open(SettingsActivity.class, SettingsFragment.createActivityIntent(context));
        android.view.ViewGroup refs = settings.findViewById(R.id.payment_ref_grp);
        // The list fills in asynchronously; exactly one saved method must appear.
        assertTrue("no saved payment method", SettingsScreens.waitFor(() -> refs.getChildCount() == 1));

        menu(refs.getChildAt(0), R.id.menu_rename);
        DialogFragment rename = SettingsScreens.dialog(settings);
        // The input field lives in the dialog's window, so it is looked up from the dialog's decor
        // view rather than from the activity.
        SettingsScreens.type(rename.getDialog().getWindow().getDecorView(), R.id.input_edit, "Travel wallet");
        SettingsScreens.ok(rename);
        // the server took the name and the phone keeps it with the reference: the row shows it, also when reopened
        assertTrue("not renamed", SettingsScreens.waitFor(() -> refs.getChildCount() == 1
                && BuyFlow.texts(refs).startsWith("Travel wallet")));
        android.view.ViewGroup reopened = open(SettingsActivity.class, SettingsFragment.createActivityIntent(context)).findViewById(R.id.payment_ref_grp);
        // The message argument is evaluated before waitFor runs, so on failure it shows the list
        // text as it stood before the wait.
        assertTrue(BuyFlow.texts(reopened), SettingsScreens.waitFor(() -> BuyFlow.texts(reopened).startsWith("Travel wallet")));

        // The delete runs on the first hub's list, which is still alive, and its confirmation
        // dialog is taken from that same activity.
        menu(refs.getChildAt(0), R.id.menu_delete);
        SettingsScreens.ok(SettingsScreens.dialog(settings));
        assertTrue("not deleted", SettingsScreens.waitFor(() -> refs.getChildCount() == 0));
    }

    /**
     * Taps the first ClickableRow found breadth-first under the card and stops; throws
     * AssertionError when the tree holds none, so the test fails at once instead of going on
     * without a dialog.
     */
    static void clickFirstRow(View card) {
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(card);
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof no.calvadex.mobile.view.module.ClickableRow) {
                SettingsScreens.tap(v);
                return;
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        throw new AssertionError("no row");
    }

    /** The alarm the app set for the ticket notification (the time it goes off). */
    private long ticketAlarmAt() {
        // Walks the alarms Robolectric's AlarmManager shadow recorded and returns the trigger time
        // in milliseconds of the first whose PendingIntent targets TicketNotificationAlarmReceiver
        // by class name; alarms without an operation are skipped, and 0 is returned when none
        // matches, which the caller's tolerance check treats as not scheduled.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : org.robolectric.Shadows.shadowOf(
                (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent target = alarm.operation == null ? null : org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (target != null && target.getComponent() != null && target.getComponent().getClassName().equals(
                    no.calvadex.mobile.broadcastreceiver.TicketNotificationAlarmReceiver.class.getName())) {
                return alarm.triggerAtTime;
            }
        }
        return 0;
    }

    @Test
    public void ticketNotificationComesTheChosenMinutesBeforeExpiry() throws Exception {
        // a single ticket valid for an hour from now
        long start = System.currentTimeMillis();
        // The static payment hook accepts any reference during the handover and is set back to
        // refusing in finally, so later tests see it refusing even if the handover throws.
        stubs.mobileservices.Billing.paid = ref -> true;
        java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            // get() blocks until the worker thread has finished and rethrows its failure as an
            // ExecutionException.
            worker.submit(() -> {
                // The ticket's start is passed in seconds, start / 1000.
                new no.calvadex.mobile.service.ticket.OtherPhone(server).giveTicketTo(context, start / 1000);
                return null;
            }).get();
        } finally {
            worker.shutdown();
            stubs.mobileservices.Billing.paid = ref -> false;
        }
        TicketNotificationSettingsActivity screen = open(TicketNotificationSettingsActivity.class,
                no.calvadex.mobile.activity.fragment.TicketNotificationSettingsFragment.createActivityIntent(context));
        assertTrue(SettingsScreens.waitFor(() -> group(screen, "Short tickets") != null));
        // the choices of the single ticket's group: 5, 10, 15 and 30 minutes before it expires; 30 is picked
        java.util.List<no.calvadex.mobile.view.module.RadioRow> choices = new java.util.ArrayList<>();
        // Collects RadioRows breadth-first; because of the else-if a RadioRow's own children are
        // not searched.
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(group(screen, "Short tickets"));
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof no.calvadex.mobile.view.module.RadioRow) choices.add((no.calvadex.mobile.view.module.RadioRow) v);
            else if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        // Four choices are expected; the last, index 3, must be the 30-minute one.
        assertEquals(4, choices.size());
        assertTrue(SettingsScreens.texts(choices.get(3)).contains("30"));
        choices.get(3).performClick();
        // The ticket expires at start + 3,600,000 ms; 30 minutes earlier is start + 30 × 60,000 =
        // start + 1,800,000 ms.
        long expected = start + 30 * 60_000L;
        // The message is built before the wait; the wait allows 120,000 ms (two minutes) of drift,
        // covering the time between taking start and the handover and its rounding to seconds.
        assertTrue("alarm at " + new java.util.Date(ticketAlarmAt()) + ", not " + new java.util.Date(expected),
                SettingsScreens.waitFor(() -> Math.abs(ticketAlarmAt() - expected) < 120_000));
    }
}
