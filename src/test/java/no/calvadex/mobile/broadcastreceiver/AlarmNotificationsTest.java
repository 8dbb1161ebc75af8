/*
 * Tests three alarm paths against a stub mobile-services server with a fresh app per test. One:
 * after boot, the migration worker schedules a sync for stored tickets. Two: the alarm set when a
 * card is saved posts an expiry notice. Three: the alarm set when a ticket is received posts the
 * ticket notification. Receivers run their AsyncTask work on one background thread, which deliver
 * waits on. WorkManager's static instances are cleared before and after each test so every test
 * can initialise its own.
 */
package no.calvadex.mobile.broadcastreceiver;

import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.akt.aktbillett.R;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.service.AppDatabaseMigratorForegroundService;
import no.calvadex.mobile.service.TicketSyncSchedulingTest;
import no.calvadex.mobile.service.ticket.OtherPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.mobileservices.Billing;
import stubs.mobileservices.MobileServicesServer;

/**
 * With tickets on the phone: boot's migration worker schedules their sync, and the alarm set for a
 * stored ticket posts its notification. The alarm set for a saved card posts its expiry notice.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationsTest {
    private MobileServicesServer server;
    private Context context;
    /** The receivers' background work runs here. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        server = ServicesTestSupport.startServer();
        context = ServicesTestSupport.freshApp();
        // AsyncTask work started by the receivers goes to the single background thread, so deliver
        // can wait for it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        forgetWorkManager();
    }

    /** WorkManager keeps its instance in statics that outlive a test; each test sets up its own. */
    private static void forgetWorkManager() throws Exception {
        // Both static fields are set to null through reflection, so the next
        // WorkManager.initialize does not find an instance left over from another test.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() throws Exception {
        forgetWorkManager();
        ShadowPausedAsyncTask.reset();
        background.shutdown();
        // Restores the default of unpaid, which giveTicket changes.
        Billing.paid = ref -> false;
        server.stop();
    }

    private void giveTicket(long startSeconds) throws Exception {
        // Every payment reference counts as paid, so the friend's purchase succeeds and the ticket
        // arrives on this phone.
        Billing.paid = ref -> true;
        OtherPhone friend = new OtherPhone(server);
        onWorker(() -> {
            friend.giveTicketTo(context, startSeconds);
            return null;
        });
    }

    /** Delivers the alarm as the system does and waits until its background work is done. */
    private void deliver(android.content.BroadcastReceiver receiver, Intent alarm) throws Exception {
        receiver.onReceive(context, alarm);
        // The executor has only one thread, so an empty task that finishes proves all earlier
        // receiver work has finished.
        background.submit(() -> null).get();
        // Runs callbacks the background work posted back to the main thread, such as posting the
        // notification.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the alarm the app set for the receiver. */
    private Intent scheduledAlarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Reads the intent stored inside the alarm's PendingIntent, so it can be checked
            // against the receiver's class name.
            Intent target = alarm.operation == null ? null : Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (target != null && target.getComponent() != null && receiver.getName().equals(target.getComponent().getClassName())) {
                return target;
            }
        }
        throw new AssertionError("no alarm set for " + receiver.getSimpleName());
    }

    private ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void bootMigrationSchedulesTheSyncOfTheStoredTickets() throws Exception {
        // The ticket starts a day (86,400 seconds) from now, so it is still stored when boot runs.
        giveTicket(System.currentTimeMillis() / 1000 + 86_400);
        ExecutorService workers = Executors.newSingleThreadExecutor();
        // A real single-thread executor, unlike in StartupReceiversTest, so the migration worker
        // actually runs here.
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(workers)
                .setDefaultProcessName(android.app.Application.getProcessName()).build());
        // alarms set before do not survive a reboot
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        // With every alarm cancelled, only the boot path can bring the sync alarm back.
        assertEquals(0, TicketSyncSchedulingTest.syncAlarms(context));

        new BootCompleteReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        WorkInfo.State state = null;
        // Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper until the
        // tagged work reaches a final state.
        for (int i = 0; i < 200 && (state == null || !state.isFinished()); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            List<WorkInfo> infos = WorkManager.getInstance(context)
                    .getWorkInfosByTag(AppDatabaseMigratorForegroundService.Companion.getTAG()).get();
            state = infos.isEmpty() ? null : infos.get(0).getState();
        }
        workers.shutdown();
        assertEquals(WorkInfo.State.SUCCEEDED, state);
        assertEquals(1, TicketSyncSchedulingTest.syncAlarms(context));
    }

    @Test
    public void aSavedCardsExpiryAlarmPostsItsNotice() throws Exception {
        // storing the card sets the alarm of its expiry notice (the chosen days before it expires)
        no.calvadex.mobile.activity.fragment.TicketsTestSupport.savedAgreement(context, server, 1);
        // Delivers the intent the app scheduled for the receiver, not a hand-built one.
        deliver(new AgreementNotificationAlarmReceiver(), scheduledAlarm(AgreementNotificationAlarmReceiver.class));
        assertEquals(1, notifications().size());
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("agreements", n.getChannelId());
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text must name the masked card and must not repeat the brand word.
        assertTrue(text, text.contains("Visa **** ") && !text.contains("Visa Visa"));
    }

    @Test
    public void ticketAlarmPostsTheNotificationOfTheStoredTicket() throws Exception {
        // nothing to show without tickets
        deliver(new TicketNotificationAlarmReceiver(), TicketNotificationAlarmReceiver.createIntent(context, 1, null));
        // The intent built directly with createIntent finds no stored ticket, so no notification
        // is posted.
        assertEquals(0, notifications().size());

        // storing the ticket sets the alarm for its notification
        giveTicket(System.currentTimeMillis() / 1000);
        deliver(new TicketNotificationAlarmReceiver(), scheduledAlarm(TicketNotificationAlarmReceiver.class));
        assertEquals(1, notifications().size());
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals(context.getString(R.string.ticket_notification_title),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
