/*
 * Runs the scheduled ticket refresh as a JobService whose work happens on an AsyncTask. When
 * offline it only reschedules itself; otherwise it refreshes each usable ticket that needs an
 * update, sends an analytics event per success if statistics are accepted, and maps each failure
 * to a retry, stop or continue outcome. After the loop it refreshes the ticket store with whether
 * all tickets synced and asks the home-screen widget to update. onStopJob cancels the task, and
 * the job ends through jobFinished in onPostExecute.
 */
package no.calvadex.mobile.service;

import static no.calvadex.mobile.util.Logger.logException;
import static no.calvadex.mobile.util.Logger.logInfo;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.List;

import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.purchase.TicketService;
import no.calvadex.mobile.purchase.TicketSyncServiceManager;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.EndpointException;
import no.calvadex.mobile.error.ExceptionSentinel;
import no.calvadex.mobile.model.HandlingException;
import no.calvadex.mobile.model.room.TicketView;
import no.calvadex.mobile.receiver.TicketWidgetProvider;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.TicketSyncScheduler;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.i.datetime.TextUtilsKt;

public class TicketSyncJobService extends JobService {
    static final String TAG = TicketSyncJobService.class.getName();

    /**
     * Held in a field so onStopJob can cancel the same task that onStartJob started.
     */
    private AsyncTask<Void, Void, Void> syncTask;

    @Override
    public boolean onStartJob(final JobParameters params) {
        logInfo(TAG, "Ticket sync is running");

        syncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long startTime = android.os.SystemClock.elapsedRealtime();

                Context context = TicketSyncJobService.this.getApplicationContext();
                if (!Locales.isNetworkConnected(context)) {
                    logInfo(TAG, "Device is offline. Reschedule job.");
                    TicketSyncScheduler.scheduleTicketSync(context);
                    return null;
                }

                // Tickets that are not usable are dropped before counting, so the logged count and
                // the loop cover usable tickets only.
                List<TicketView> ticketViews = TicketSyncServiceManager.getTicketsNeedingUpdate(context);
                // Keep only the tickets that are usable
                for (Iterator<TicketView> iterator = ticketViews.iterator();
                     iterator.hasNext(); ) {
                    TicketView ticketView = iterator.next();
                    if (!ticketView.isUsable()) {
                        iterator.remove();
                    }
                }

                logInfo(TAG, "Starting ticket update for " + ticketViews.size() + " tickets");

                boolean allSynced = true;
                tickets:
                for (TicketView ticketView : ticketViews) {
                    // Cancellation is checked before each ticket; once set, the remaining tickets
                    // are skipped, but the loop still ends normally, so the final refresh and
                    // widget update still run.
                    if (isCancelled()) {
                        continue;
                    }

                    try {
                        TicketService.INSTANCE.refreshTicket(context, ticketView.ticket.id,
                            ticketView.secureTicket.getRefreshTicketUrl());

                        if (StatisticsPreferences.isStatisticsAccepted(context)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("product_template_name", ticketView.productTemplate.getDisplayName());
                            bundle.putInt("product_template_id", ticketView.productTemplate.productTypeId);
                            bundle.putInt("product_id", ticketView.ticket.getProductId());
                            Analytics.AnalyticsEvents.sendEvent(context, "nightly_update", bundle);
                        }
                    } catch (Exception exception) {
                        logException(TAG, "Nightly update error " +
                            exception.getLocalizedMessage(), exception);

                        // Handle the retry policy, based on the nature of exception encountered.
                        HandlingException handlingException;

                        // The sentinel check also looks one level into the cause, so a wrapped
                        // sentinel gets the same 1800000 ms delay.
                        if (exception instanceof ExceptionSentinel ||
                                exception.getCause() instanceof ExceptionSentinel) {
                            // Retry in 30 minutes
                            handlingException = new HandlingException(1800000L);
                        } else if (exception instanceof AppServerException) {
                            AppServerException appServerException = (AppServerException) exception;
                            logInfo(TAG, "Handling app server response code: " +
                                    appServerException.code);

                            switch (appServerException.code) {
                                case 50:
                                    // RetryAfter is read as an absolute time and turned into a
                                    // delay from now; for example, a RetryAfter ten minutes ahead
                                    // gives a delay of 600000 ms.
                                    long delayMillis = TextUtilsKt.parseMillis(appServerException
                                            .metadata.get("RetryAfter"), 0L) -
                                            System.currentTimeMillis();
                                    // A past RetryAfter, or the 0 fallback, makes the delay
                                    // negative, so the fixed 1800000 ms delay is used instead.
                                    if (delayMillis < 0L) {
                                        handlingException =
                                            new HandlingException(1800000L);
                                    } else {
                                        handlingException =
                                            new HandlingException(delayMillis);
                                    }
                                    break;
                                case 911:
                                    // Check again tomorrow (in one day)
                                    handlingException = new HandlingException(86400000L);
                                    break;
                                case 980:
                                case 982:
                                case 983:
                                case 986:
                                    // These codes build a HandlingException from an int code
                                    // rather than a delay, so they fall to the switch below
                                    // instead of scheduling a retry.
                                    handlingException = new HandlingException(3);
                                    break;
                                case 981:
                                    handlingException = new HandlingException(1800000L);
                                    break;
                                default:
                                    // Unlisted server codes take the same outcome as any other
                                    // unknown exception below.
                                    handlingException = new HandlingException(2);
                                    break;
                            }
                        } else if (exception instanceof EndpointException) {
                            // Check again tomorrow (in one day)
                            handlingException = new HandlingException(86400000L);
                        } else {
                            handlingException = new HandlingException(2);
                        }

                        // Handle retry policy
                        switch (handlingException.code) {
                            case 1:
                                logInfo(TAG, "Nightly update RETRY");
                                long delayMillis = handlingException.delayMillis;
                                // The alarm is set for an absolute time, the current wall-clock
                                // time plus the chosen delay.
                                TicketSyncServiceManager.scheduleSyncAlarm(TicketSyncJobService.this.getApplicationContext(),
                                    System.currentTimeMillis() + delayMillis);
                                // A retried ticket marks the run as not fully synced but lets the
                                // loop go on to the next ticket.
                                allSynced = false;
                                break;
                            case 2:
                                logInfo(TAG, "Nightly update STOP");
                                allSynced = false;
                                // The labelled break leaves the whole ticket loop, so the later
                                // tickets are not tried in this run.
                                break tickets;
                            default:
                                logInfo(TAG, "Nightly update CONTINUE");
                                break;
                        }
                    }
                }

                // Runs after the loop however it ended, passing false if any ticket was retried or
                // stopped the run.
                TicketService.Companion.refreshTickets(TicketSyncJobService.this.getApplicationContext(), allSynced);

                TicketWidgetProvider.Companion.requestUpdate(context);

                // elapsedRealtime is used for the duration because it is unaffected by wall-clock
                // changes.
                long elapsedTime = android.os.SystemClock.elapsedRealtime() - startTime;
                // Log time it takes
                logInfo(TAG, "Ticket sync finished in " + elapsedTime + "ms");
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Both the offline and the online run end here; the offline one has scheduled its next run.
                jobFinished(params, false);
            }
        };

        // The job stays active after onStartJob returns true, because the work continues on the
        // AsyncTask, until onPostExecute calls jobFinished.
        syncTask.execute();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (syncTask != null) {
            // cancel(false) does not interrupt a refresh in progress; the loop only sees the flag
            // before its next ticket.
            syncTask.cancel(false);
        }
        // Returning true asks the scheduler to reschedule the job.
        return true;
    }
}
