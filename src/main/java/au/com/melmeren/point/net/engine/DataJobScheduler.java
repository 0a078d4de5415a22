/*
 * Runs the retry jobs that DataJobIntentService registers with JobScheduler, choosing the work by
 * job ID. IDs 1, 2, 3 and 24 each call a retry or scheduled task on a runner singleton, and any
 * other ID does nothing. The work runs synchronously inside onStartJob, after which the job is
 * marked finished without rescheduling, with best-effort telemetry before and after.
 */
package au.com.melmeren.point.net.engine;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import au.com.melmeren.point.net.engine.telemetry.EventLogger;
import au.com.melmeren.point.net.engine.telemetry.EventType;
import au.com.melmeren.point.net.engine.telemetry.LogCategory;
import au.com.melmeren.point.net.engine.telemetry.LogEntryFactory;
import au.com.melmeren.point.net.engine.telemetry.LogEvent;

@TargetApi(21)
public class DataJobScheduler extends JobService {
    /**
     * Fetched at the start of each job and used only for the info events around the dispatch.
     */
    private EventLogger telemetry;

    @Override
    public boolean onStartJob(final JobParameters params) {
        telemetry = EventLogger.getInstance(this);
        DebugLog.log("DJS onStartJob() Job: " + params.getJobId(), getApplicationContext(), true, true);
        try {
            // Logging is skipped when log events are disabled, and any telemetry failure is
            // ignored so it cannot block the job.
            if (telemetry.isEnabled(EventType.log)) {
                LogEvent le = new LogEvent(EventType.log, LogEntryFactory.create(LogCategory.info,
                        "Starting scheduled job of type:  " + params.getJobId(), null, "DataJobScheduler",
                        null, "onStartJob()", 31));
                telemetry.log(le);
            }
        } catch (Exception e) {
            // Do nothing
        }
        // Job IDs match DataJobIntentService request types, e.g. an offline GET (type 1) schedules
        // job 1, which retries the GET here.
        switch (params.getJobId()) {
            case 1:
                JobRunner.getInstance(getApplicationContext()).retryGetRequest();
                break;
            case 2:
                AltJobRunner.getInstance(getApplicationContext()).retryPendingRequest();
                break;
            case 3:
                JobRunner.getInstance(getApplicationContext()).retryPendingRequest();
                break;
            case 24:
                JobRunner.getInstance(getApplicationContext()).runScheduledTask();
                break;
            default:
                break;
        }

        // the job is done and needs no reschedule
        jobFinished(params, false);
        DebugLog.log("DJS onStartJob() Finished Job: " + params.getJobId(), getApplicationContext(), true, true);
        try {
            if (telemetry.isEnabled(EventType.log)) {
                LogEvent le = new LogEvent(EventType.log, LogEntryFactory.create(LogCategory.info,
                        "Finished scheduled job of type:  " + params.getJobId(), null, "DataJobScheduler",
                        null, "onStartJob()", 59));
                telemetry.log(le);
            }
        } catch (Exception e) {
            // Do nothing
        }
        // Returning false says no work continues after this method, which holds because each
        // runner call above completes before this point.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // a stopped job is not rescheduled
        return false;
    }
}
