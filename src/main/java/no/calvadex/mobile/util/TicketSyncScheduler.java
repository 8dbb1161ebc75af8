/*
 * Schedules a one-off ticket sync job that runs TicketSyncJobService once any network connection
 * is available.
 */
package no.calvadex.mobile.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import no.calvadex.mobile.service.TicketSyncJobService;

public class TicketSyncScheduler {
    private static final String logTag = TicketSyncScheduler.class.getName();

    public static void scheduleTicketSync(Context context) {
        ComponentName jobService = new ComponentName(context, TicketSyncJobService.class);
        // The fixed job id of 1 means scheduling again replaces any pending sync job rather than
        // queuing a second one.
        JobInfo.Builder builder = new JobInfo.Builder(1, jobService);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());
        Logger.logInfo(logTag, "Ticket sync job has been scheduled");
    }
}
