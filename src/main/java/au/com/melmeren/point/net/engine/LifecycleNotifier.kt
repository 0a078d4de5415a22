/*
 * Builds and sends SDK lifecycle notifications. A trigger event for init, reset, or geo-trigger
 * start or stop is wrapped with app and device info into a LifecycleNotification. That
 * notification is handed to sendNotification together with the notification database DAO, an API
 * client for the key, a retry scheduler and a logger.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.Procedure
import au.com.melmeren.point.api.NotificationApi
import au.com.melmeren.point.background.NotificationRetryScheduler
import au.com.melmeren.point.data.sendNotification
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TriggerEvent
import java.util.UUID

/**
 * Creates lifecycle TriggerEvents and sends them in a LifecycleNotification.
 */
object LifecycleNotifier {

    /**
     * Creates and returns a TriggerEvent for the given lifecycle Type
     */
    private suspend fun createTriggerEvent(context: Context, type: TriggerEvent.Type): TriggerEvent {
        val appState = ContextEngineInfo(context).loadAppState()

        // Any other Type throws IllegalStateException before anything is sent.
        return when (type) {
            TriggerEvent.Type.SDK_INIT -> TriggerEvent.SdkInitEvent(appState)
            TriggerEvent.Type.SDK_RESET -> TriggerEvent.SdkResetEvent(appState)
            TriggerEvent.Type.GEO_TRIGGER_START -> TriggerEvent.GeoTriggerStartEvent(appState)
            TriggerEvent.Type.GEO_TRIGGER_STOP -> TriggerEvent.GeoTriggerStopEvent(appState)
            else -> throw IllegalStateException("Invalid Lifecycle Event type")
        }
    }

    /**
     * Creates a LifecycleNotification containing a TriggerEvent for the given Type.
     * Sends the notification.
     */
    suspend fun sendLifecycleNotification(
        context: Context,
        type: TriggerEvent.Type,
        installRef: String,
        installId: UUID,
        apiKey: String,
        procedure: Procedure?
    ) {
        val engineInfo = ContextEngineInfo(context)
        val triggerEvent = createTriggerEvent(context, type)
        // UUID.fromString throws IllegalArgumentException unless installRef is a valid UUID
        // string; installRef becomes the installation id, while installId becomes the run
        // reference.
        val notification = LifecycleNotification(
            appInfo = engineInfo.appInfo,
            events = listOf(triggerEvent),
            installationId = UUID.fromString(installRef),
            deviceInfo = engineInfo.deviceInfo,
            runRef = installId,
            retryCount = 0
        )

        // Reset notifications are sent with persist false; every other type is sent with persist
        // true.
        sendNotification(
            notification,
            RainbowNotificationsDb.getInstance(context).dao,
            NotificationApi.create(apiKey),
            NotificationRetryScheduler(context),
            ContextLogger(context),
            procedure,
            persist = type != TriggerEvent.Type.SDK_RESET
        )
    }
}
