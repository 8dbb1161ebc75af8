package no.calvadex.mobile.service;

import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;

import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.broadcastreceiver.TicketSyncAlarmReceiver;
import no.calvadex.mobile.favorites.SecurityServiceManager;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.purchase.TicketSyncServiceManager;
import no.calvadex.mobile.service.ticket.OtherPhone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.mobileservices.Billing;
import stubs.mobileservices.MobileServicesServer;

/**
 * The sync alarm schedules the sync job (one job, any network); offline the job only reschedules;
 * online it refreshes the stored tickets from the server and sets the next sync alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketSyncSchedulingTest {

    private MobileServicesServer server;

    @After
    public void resetExecutor() {
        ShadowPausedAsyncTask.reset();
        Billing.paid = ref -> false;
        if (server != null) server.stop();
    }

    private static List<JobInfo> pendingJobs(Context context) {
        return ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    @Test
    public void syncAlarmSchedulesOneSyncJobThatWaitsForANetwork() {
        Context context = RuntimeEnvironment.getApplication();

        new TicketSyncAlarmReceiver().onReceive(context, new Intent());
        new TicketSyncAlarmReceiver().onReceive(context, new Intent());

        List<JobInfo> jobs = pendingJobs(context);
        assertEquals(1, jobs.size());
        assertEquals(1, jobs.get(0).getId());
        assertEquals(TicketSyncJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
    }

    @Test
    public void offlineSyncRunOnlySchedulesTheNextRun() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        TicketSyncJobService service = Robolectric.setupService(TicketSyncJobService.class);
        // the work continues after onStartJob returns
        assertTrue(service.onStartJob(null));

        assertEquals(1, pendingJobs(context).size());
        assertEquals(TicketSyncJobService.class.getName(), pendingJobs(context).get(0).getService().getClassName());
        // the run tells the system it is done, which lets the job's wakelock go
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(Shadows.shadowOf(service).getIsJobFinished());
    }

    @Test
    public void onlineSyncRefreshesTheStoredTicketsAndLearnsTheyMovedToAnotherPhone() throws Exception {
        server = ServicesTestSupport.startServer();
        Context context = ServicesTestSupport.freshApp();
        Billing.paid = ref -> true;
        OtherPhone newPhone = new OtherPhone(server);
        // a ticket that starts tomorrow, so it is refreshed before it starts
        onWorker(() -> {
            newPhone.giveTicketTo(context, System.currentTimeMillis() / 1000 + 86_400);
            return null;
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TicketSyncJobService job = Robolectric.setupService(TicketSyncJobService.class);

        onWorker(() -> job.onStartJob(null));
        assertEquals(1, onWorker(() -> TicketSyncServiceManager.getTicketsNeedingUpdate(context)).size());
        // the next sync is set for the ticket's refresh time
        assertEquals(1, syncAlarms(context));

        // the user restores this phone's tickets on the new phone: the next sync marks them moved
        String instanceId = onWorker(() -> SecurityServiceManager.getInstanceId(context).value);
        newPhone.restoreFrom(InstanceNamePrefs.InstanceNamePrefsHelper.getInstanceName(context), instanceId);
        onWorker(() -> job.onStartJob(null));
        assertTrue(onWorker(() -> TicketSyncServiceManager.getTicketsNeedingUpdate(context)).isEmpty());
    }

    /** Alarms set for the sync alarm receiver (the ticket notifications set their own). */
    public static int syncAlarms(Context context) {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent target = alarm.operation == null ? null : Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (target != null && target.getComponent() != null
                    && TicketSyncAlarmReceiver.class.getName().equals(target.getComponent().getClassName())) n++;
        }
        return n;
    }
}
