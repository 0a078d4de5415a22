package au.com.melmeren.point.background

import androidx.work.ListenableWorker.Result
import au.com.melmeren.point.api.NotificationApi
import au.com.melmeren.point.data.NotificationDao
import au.com.melmeren.point.data.SubmitResult
import au.com.melmeren.point.data.postNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.point.net.engine.EngineLogger
import org.threeten.bp.Instant

/**
 * Returns retry at the first notification that should be resent, leaving the rest for a later run.
 * Otherwise it returns success.
 */
internal suspend fun syncNotifications(dao: NotificationDao, api: NotificationApi, logger: EngineLogger): Result {
    val now = Instant.now()

    (dao.getTriggerEventNotifications() + dao.getLifecycleNotifications())
            .forEach { notification ->
                // Get the max epoch milli of all trigger events
                val triggerTimeMax = notification.triggerEvents.map {
                    // A notification with no trigger events throws here, which aborts the whole
                    // sync.
                    it.eventTime.toEpochMilli()
                }.maxOrNull() ?: throw IllegalStateException("Notification must contain at least one TriggerEvent")

                // Records older than one week are not sent again.
                if (now.toEpochMilli() - triggerTimeMax > 604_800_000L) {
                    dao.deleteEventNotification(notification)
                } else {
                    // Send a copy with a fresh timestamp and an incremented retry count.
                    val updatedNotification = when (notification) {
                        is TriggerEventNotification -> {
                            // The new timestamp comes from a fresh Instant.now(), so it can differ
                            // slightly from the now used for the age check.
                            notification.copy(
                                    timestamp = Instant.now(),
                                    retryCount = notification.retryCount + 1
                            )
                        }
                        is LifecycleNotification -> {
                            notification.copy(
                                    timestamp = Instant.now(),
                                    retryCount = notification.retryCount + 1
                            )
                        }
                        else -> {
                            throw IllegalArgumentException("Invalid notification type")
                        }
                    }

                    when (shouldRetry(postNotification(updatedNotification, api, logger))) {
                        // Hand the updated copy back to the DAO and have the work rescheduled.
                        true -> {
                            dao.updateEventNotification(updatedNotification)
                            return Result.retry()
                        }

                        // Sent, or rejected for good: done with this notification.
                        false -> dao.deleteEventNotification(notification)
                    }
                }
            }

    return Result.success()
}

/** Returns true when the notification should be sent again on a later run. */
internal fun shouldRetry(result: SubmitResult): Boolean {
    // Codes are strings. "429" retries (it starts with 4 and ends with 29), "404" does not, and
    // "500" retries.
    return when (result) {
        is SubmitResult.Success -> false
        is SubmitResult.NetworkError -> true
        is SubmitResult.HttpError -> !(result.code.startsWith("4") && !result.code.endsWith("29"))
    }
}
