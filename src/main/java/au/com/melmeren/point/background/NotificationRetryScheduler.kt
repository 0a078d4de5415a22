/*
 * Keeps at most one network-constrained notification retry job queued in WorkManager, with
 * exponential backoff from one minute. schedule and cancel use the same unique work name, so
 * cancel removes whatever schedule queued.
 */
package au.com.melmeren.point.background

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import au.com.melmeren.point.networkConstraints
import java.util.concurrent.TimeUnit

internal class NotificationRetryScheduler(private val context: Context) : BackgroundTask {
    private val retryWorkRequest = OneTimeWorkRequest
        .Builder(NotificationRetryWorker::class.java)
        .setConstraints(networkConstraints())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
        .build()

    /**
     * With REPLACE, each call cancels any pending or running work under this name before queuing
     * the request again.
     */
    override fun schedule() {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "NOTIFICATION_RETRY_WORK",
            ExistingWorkPolicy.REPLACE,
            retryWorkRequest
        )
    }

    fun cancel() {
        WorkManager.getInstance(context).cancelUniqueWork(
            "NOTIFICATION_RETRY_WORK"
        )
    }
}
