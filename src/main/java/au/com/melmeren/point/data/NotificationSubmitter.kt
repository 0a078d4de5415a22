/*
 * Sends an event notification to the API and, when asked to, keeps a stored copy until the post no
 * longer needs a resend. sendNotification saves the notification through the DAO, posts it, and
 * then either deletes the row or schedules the background task. postNotification chooses the API
 * call by the notification's concrete type and turns the response into a SubmitResult.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.Procedure
import au.com.melmeren.point.api.NotificationApi
import au.com.melmeren.point.background.BackgroundTask
import au.com.melmeren.point.background.shouldRetry
import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TempoEventNotification
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.point.net.engine.EngineLogger
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun sendNotification(
    notification: EventNotification,
    dao: NotificationDao,
    api: NotificationApi,
    background: BackgroundTask,
    netEngine: EngineLogger,
    procedure: Procedure? = null,
    persist: Boolean = true
) {
    // The row is written before the post, so it already exists by the time the background sync is
    // scheduled.
    if (persist) {
        dao.saveEventNotification(notification)
        val postResponse = postNotification(notification, api, netEngine)

        // When the post needs no resend, the stored row is deleted. Only a post to be resent
        // schedules the background sync.
        if (!shouldRetry(postResponse)) {
            dao.deleteEventNotification(notification)
        } else {
            background.schedule()
        }
    } else {
        // Without persistence the result is discarded, so a failed post is neither stored nor
        // resent.
        postNotification(notification, api, netEngine)
    }

    // The callback runs after the post finishes, whatever its outcome, but not if cancellation or
    // a DAO or scheduler exception ends the call first.
    procedure?.invoke()
}

internal suspend fun postNotification(notification: EventNotification, api: NotificationApi, netEngine: EngineLogger): SubmitResult {
    // Any exception other than cancellation, including the IllegalArgumentException for an unhandled
    // type, is returned as NetworkError rather than thrown.
    try {
        netEngine.log("Sending notification: $notification")

        val response = when (notification) {
            is LifecycleNotification -> api.sendLifecycleNotification(notification)
            is TriggerEventNotification -> api.sendTriggerNotification(notification)
            is TempoEventNotification -> api.sendTempoNotification(notification)
            else -> throw IllegalArgumentException(
                "Notification type is Invalid for POST ${notification.notificationType}"
            )
        }

        // For example, a 503 reply becomes the text "503", which is both logged and returned as
        // HttpError("503").
        val responseCode = response.code().toString()
        netEngine.log("Notification Response: $responseCode SubmissionTime: ${notification.submissionTime}")
        return if (response.isSuccessful) SubmitResult.Success else SubmitResult.HttpError(responseCode)
    } catch (e: CancellationException) {
        // Rethrowing lets coroutine cancellation propagate instead of being reported as
        // NetworkError.
        throw e
    } catch (e: Exception) {
        netEngine.log("Notification network error: $e")
        return SubmitResult.NetworkError
    }
}
