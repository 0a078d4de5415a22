/*
 * When a scheduled job runs, rebuilds the timeout intent from the job's extras and passes it to
 * the shared runtime with a callback that finishes the job without rescheduling it.
 */
package org.quanodor.appkit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import androidx.annotation.RequiresApi;

@RequiresApi(api = 21)
public class WakeupJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context context = getApplicationContext();
        AppKit.getRuntime(context, AppKitService.toTimeoutIntent(context, params.getExtras()),
                () -> jobFinished(params, false));
        // Returning true keeps the job active until jobFinished is called from the callback.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // False asks the scheduler not to reschedule a job that is stopped early.
        return false;
    }

}
