package no.calvadex.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;

import no.calvadex.mobile.broadcastreceiver.TicketSyncAlarmReceiver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The sync alarm schedules the sync job (one job, any network); offline the job only reschedules. */
@RunWith(RobolectricTestRunner.class)
public class TicketSyncSchedulingTest {

    @After
    public void resetExecutor() {
        ShadowPausedAsyncTask.reset();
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
    }
}
