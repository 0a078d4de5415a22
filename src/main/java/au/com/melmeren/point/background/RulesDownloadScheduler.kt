/*
 * Queues a rules download after a delay in seconds and returns its id, or cancels all queued
 * downloads.
 */
package au.com.melmeren.point.background

import java.util.UUID

interface RulesDownloadScheduler {
    fun scheduleRulesDownload(source: RulesDownloadReason, delaySeconds: Long): UUID
    fun cancelDownloads()
}
