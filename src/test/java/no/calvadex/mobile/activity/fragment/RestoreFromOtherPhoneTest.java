/*
 * Restores tickets onto a freshly set-up app from another phone registered on the same mobile
 * services server, using the server and context from the superclass. One path types the old
 * phone's instance name, first enters a wrong PIN and then the right one, and reaches the restore
 * summary. The other path saves a cloud-backup device list and picks the listed phone. Both paths
 * count the tickets stored locally after the summary opens. The ticket service's deliver() is
 * called inside every wait, so its pending work moves forward while the screens are polled.
 */
package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.activity.fragment.SettingsScreens.dialog;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.nextStarted;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.open;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.shows;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.type;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ListRestoreActivity;
import no.calvadex.mobile.activity.RestoreFromInstanceNameActivity;
import no.calvadex.mobile.activity.RestoreSummaryActivity;
import no.calvadex.mobile.model.ticket2.TicketOrderType;
import no.calvadex.mobile.service.ticket.OtherPhone;
import no.calvadex.mobile.view.module.FormattedTextInput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.mobileservices.Billing;

/**
 * Moving to a new phone: the restore list, the old phone's instance name and PIN (a wrong one first), the summary;
 * or the old phone as the app's cloud backup lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreFromOtherPhoneTest extends NewUserOnStandIn {
    /**
     * Resets billing to unpaid after each test, since each test turns it on itself.
     */
    @After
    public void unpaid() {
        Billing.paid = ref -> false;
    }

    @Test
    public void ticketsAreRestoredFromTheOldPhonesNameAndPin() throws Exception {
        // the old phone: a ticket and a PIN code on the server
        Billing.paid = ref -> true;
        // Registers a second app instance on the server to act as the old phone.
        OtherPhone oldPhone = new OtherPhone(server);
        // Start time in epoch seconds, the current moment.
        oldPhone.buySingleTicket(TicketOrderType.MOBILE_TICKET.code, System.currentTimeMillis() / 1000);
        // The PIN the restore must be given, later entered as 1234 after a wrong try.
        oldPhone.savePin("1234");
        TicketsTestSupport.TicketService service = new TicketsTestSupport.TicketService();

        ListRestoreActivity list = open(ListRestoreActivity.class, ListRestoreFragment.createActivityIntent(context));
        SettingsScreens.tap(list.findViewById(R.id.restore_from_instance_name_row));
        Intent next = nextStarted(RestoreFromInstanceNameActivity.class);
        RestoreFromInstanceNameActivity restore = open(RestoreFromInstanceNameActivity.class, next);

        FormattedTextInput name = restore.findViewById(R.id.app_id_input);
        // The restore button's enabled state follows the input, so the looper is idled before it
        // is checked.
        name.setInputText(oldPhone.instanceName);
        SettingsScreens.idle();
        assertTrue(restore.findViewById(R.id.restore_btn).isEnabled());
        restore.findViewById(R.id.restore_btn).performClick();

        // a wrong PIN keeps the PIN dialog open with the server's message
        DialogFragment pin = dialog(restore);
        // 9999 differs from the saved 1234, so the server rejects it.
        type(pin.getDialog().getWindow().getDecorView(), R.id.password_edit, "9999");
        SettingsScreens.ok(pin);
        // The wait succeeds only once the dialog's texts contain "wrong", which shows the dialog
        // stayed open.
        assertTrue("wrong PIN not shown", waitFor(() -> service.deliver() >= 0
                && SettingsScreens.texts(pin.getDialog().getWindow().getDecorView()).contains("wrong")));

        type(pin.getDialog().getWindow().getDecorView(), R.id.password_edit, "1234");
        SettingsScreens.ok(pin);
        // One-element array, so the lambda can hand back the intent it took off the
        // started-activity queue.
        Intent[] summary = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is kept as soon as
        // it is non-null.
        assertTrue("no summary", waitFor(() -> service.deliver() >= 0
                && (summary[0] = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(RestoreSummaryActivity.class.getName(), summary[0].getComponent().getClassName());
        RestoreSummaryActivity shown = open(RestoreSummaryActivity.class, summary[0]);
        assertTrue(shows(shown, context.getString(R.string.restore_summary_title, context.getString(R.string.app_name))));
        // the ticket of the old phone is on this one now
        java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
        // Reads tickets on a separate thread and blocks for the count. It must be 1, the single
        // ticket the old phone bought. ACCEPT_EXPIRED keeps that ticket in the count even if it is
        // no longer valid.
        assertEquals(1, worker.submit(() -> no.calvadex.mobile.purchase.TicketService.Companion.getTickets(context,
                new no.calvadex.mobile.db.query.TicketQuery(), no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED).value.size()).get().intValue());
        worker.shutdown();
        shown.findViewById(R.id.ok_btn).performClick();
        assertTrue(nextStarted() != null);

        // the profile has no phone number: the add-phone card, once declined, stays away on the next visit
        android.view.View card = shown.findViewById(R.id.card_pnl);
        // The add-phone card appears asynchronously, so the test waits for it.
        assertTrue("no add-phone card", waitFor(card::isShown));
        assertTrue(TicketsListTest.tapLabel(card, context.getString(R.string.dont_show_again)));
        assertFalse(card.isShown());
        // Reopens the summary with the same intent to check that the choice was kept.
        RestoreSummaryActivity again = open(RestoreSummaryActivity.class, summary[0]);
        androidx.fragment.app.Fragment fragment = again.getSupportFragmentManager().getFragments().get(0);
        // Waits for the fragment's loaders to finish; otherwise the card could look hidden only
        // because its data had not loaded yet.
        assertTrue(waitFor(() -> !androidx.loader.app.LoaderManager.getInstance(fragment).hasRunningLoaders()));
        assertFalse(again.findViewById(R.id.card_pnl).isShown());
    }

    @Test
    public void backedUpPhoneWithTicketsIsListedAndRestored() throws Exception {
        // the old phone has a ticket; a third phone of the backup has none, so the server leaves it out
        Billing.paid = ref -> true;
        // Both phones get bought tickets only on this line; the spare phone below buys nothing.
        OtherPhone oldPhone = new OtherPhone(server);
        oldPhone.buySingleTicket(TicketOrderType.MOBILE_TICKET.code, System.currentTimeMillis() / 1000);
        OtherPhone emptyPhone = new OtherPhone(server);
        // the app's cloud backup, as Android restores it onto the new phone
        java.util.HashMap<String, no.calvadex.mobile.model.CloudDevice> devices = new java.util.HashMap<>();
        // Pairs of backup display name and phone.
        for (Object[] d : new Object[][] {{"Old phone", oldPhone}, {"Spare phone", emptyPhone}}) {
            OtherPhone p = (OtherPhone) d[1];
            // Keyed by instance name. Each entry holds the display name, the instance name, an MD5
            // of the instance id upper-cased in the NO locale, and a time one hour (3,600,000 ms)
            // from now.
            devices.put(p.instanceName, new no.calvadex.mobile.model.CloudDevice((String) d[0], p.instanceName,
                    no.calvadex.mobile.i.datetime.TextUtilsKt.md5(p.instanceId.toUpperCase(no.calvadex.mobile.util.Locales.NO_LOCALE)),
                    System.currentTimeMillis() + 3_600_000));
        }
        // Stores the list where the restore screen reads backed-up devices.
        no.calvadex.mobile.cloudbackup.CloudBackupStore.Companion.saveCloudDevices(new no.calvadex.mobile.model.CloudDeviceList(devices), context);
        TicketsTestSupport.TicketService service = new TicketsTestSupport.TicketService();

        ListRestoreActivity list = open(ListRestoreActivity.class, ListRestoreFragment.createActivityIntent(context));
        android.view.ViewGroup rows = list.findViewById(R.id.restore_cloud_device_list_grp);
        assertTrue("no backed-up phone listed", waitFor(() -> rows.getChildCount() > 0));
        // Two devices were saved but only one row appears, because the phone without tickets is
        // left out.
        assertEquals(1, rows.getChildCount());
        assertTrue(SettingsScreens.texts(rows).contains("Old phone"));

        // Tapping the row asks for confirmation in a dialog, and OK starts the restore.
        SettingsScreens.tap(rows.getChildAt(0));
        SettingsScreens.ok(dialog(list));
        Intent[] summary = new Intent[1];
        assertTrue("no summary", waitFor(() -> service.deliver() >= 0
                && (summary[0] = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(RestoreSummaryActivity.class.getName(), summary[0].getComponent().getClassName());
        // Same local count as in the first test: the old phone's one ticket.
        java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
        assertEquals(1, worker.submit(() -> no.calvadex.mobile.purchase.TicketService.Companion.getTickets(context,
                new no.calvadex.mobile.db.query.TicketQuery(), no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy.ACCEPT_EXPIRED).value.size()).get().intValue());
        worker.shutdown();
    }
}
