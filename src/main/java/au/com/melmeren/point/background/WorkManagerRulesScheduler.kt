/*
 * Builds one network-constrained rules download request for WorkManager, with the tag that
 * cancelDownloads uses to cancel queued downloads. PAGING requests share one unique name with
 * KEEP, so a pending paging download stays and the new one is dropped. Every other reason shares a
 * second name with REPLACE, so the newest request supersedes the previous one. The returned id is
 * that of the built request, even when KEEP discards it.
 */
package au.com.melmeren.point.background

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import au.com.melmeren.point.networkConstraints
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class WorkManagerRulesScheduler<T : ListenableWorker>(
    private val workManager: WorkManager,
    private val workerClass: Class<T>
) : RulesDownloadScheduler {
    override fun scheduleRulesDownload(source: RulesDownloadReason, delaySeconds: Long): UUID {
        // nextInt(120) yields 0 to 119, so the exponential backoff starts at 120 to 239 seconds.
        val backoff = Random().nextInt(120).toLong() + 120

        val rulesDownloadRequest = OneTimeWorkRequest.Builder(workerClass)
            .setConstraints(networkConstraints())
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoff, TimeUnit.SECONDS)
            .addTag("rule_download").build()

        when (source) {
            RulesDownloadReason.PAGING -> {
                workManager.enqueueUniqueWork(
                    "PAGING_DOWNLOAD_WORK",
                    ExistingWorkPolicy.KEEP,
                    rulesDownloadRequest
                )
            }
            else -> workManager.enqueueUniqueWork(
                "RULE_DOWNLOAD_WORK",
                ExistingWorkPolicy.REPLACE,
                rulesDownloadRequest
            )
        }
        return rulesDownloadRequest.id
    }

    override fun cancelDownloads() {
        workManager.cancelAllWorkByTag("rule_download")
    }
}
