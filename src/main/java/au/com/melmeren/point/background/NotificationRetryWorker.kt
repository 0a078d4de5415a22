package au.com.melmeren.point.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.api.NotificationApi
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.net.engine.ContextLogger
import au.com.melmeren.point.net.engine.SdkPreferences

/**
 * Sends the stored notifications again.
 */
class NotificationRetryWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val notificationUrl = SdkPreferences.getInstance(applicationContext).getNotificationUrl()
            ?: return Result.failure()
        return syncNotifications(RainbowNotificationsDb.getInstance(applicationContext).dao,
            NotificationApi.create(notificationUrl), ContextLogger(applicationContext))
    }
}
