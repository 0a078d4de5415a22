package au.com.melmeren.point.model

import au.com.melmeren.point.net.engine.AppInfo
import java.util.UUID
import org.threeten.bp.Instant

/** What kind of notification a stored row is. */
enum class NotificationType { ENTRY, EXIT, LIFECYCLE, TEMPO }

/** The zone of a trigger notification. */
data class NotificationZoneInfo(val id: UUID, val name: String, val customData: Map<String, String>)

/** The device, as sent with every notification. */
data class DeviceInfo(
    val os: String = "Android",
    val osVersion: String = android.os.Build.VERSION.RELEASE ?: "",
    val deviceType: String = "${android.os.Build.MANUFACTURER}_${android.os.Build.MODEL}"
)

/**
 * A message to the notifications endpoint: one or more trigger events with the app and device.
 */
sealed class EventNotification {
    abstract val notificationType: NotificationType
    abstract val submissionTime: Instant
    abstract val appInfo: AppInfo
    abstract val deviceInfo: DeviceInfo
    abstract val triggerEvents: List<TriggerEvent>
    abstract val retryCount: Int

    override fun toString() = "${javaClass.simpleName}($notificationType, $triggerEvents, retry $retryCount)"
}

/** Zone entries and exits of one trigger chain. */
class TriggerEventNotification(
    val type: NotificationType,
    val notificationZoneInfo: NotificationZoneInfo,
    override val appInfo: AppInfo,
    val events: List<TriggerEvent>,
    val installId: UUID,
    val projectId: UUID,
    override val deviceInfo: DeviceInfo,
    override val submissionTime: Instant = Instant.now(),
    val triggerChainId: UUID,
    val requestRetryCount: Int = 0
) : EventNotification() {
    override val notificationType get() = type
    override val triggerEvents get() = events
    override val retryCount get() = requestRetryCount
    val zoneInfo get() = notificationZoneInfo
    val installRef get() = installId

    fun copy(timestamp: Instant, retryCount: Int) = TriggerEventNotification(type, notificationZoneInfo, appInfo,
        events, installId, projectId, deviceInfo, timestamp, triggerChainId, retryCount)
}

/** An SDK lifecycle event (init, reset, geotriggering start or stop). */
class LifecycleNotification(
    override val notificationType: NotificationType = NotificationType.LIFECYCLE,
    override val appInfo: AppInfo,
    val events: List<TriggerEvent>,
    val installationId: UUID,
    override val deviceInfo: DeviceInfo,
    val runRef: UUID,
    override val submissionTime: Instant = Instant.now(),
    override val retryCount: Int,
    val notificationId: UUID = UUID.randomUUID()
) : EventNotification() {
    override val triggerEvents get() = events
    val installRef get() = installationId
    val projectId get() = runRef

    fun copy(timestamp: Instant, retryCount: Int) = LifecycleNotification(notificationType, appInfo, events,
        installationId, deviceInfo, runRef, timestamp, retryCount, notificationId)
}

/** A Tempo update or stop for a destination. */
class TempoEventNotification(
    override val appInfo: AppInfo,
    val events: List<TriggerEvent>,
    val installRef: UUID,
    val projectId: UUID,
    override val deviceInfo: DeviceInfo,
    val destinationId: String,
    override val submissionTime: Instant = Instant.now(),
    override val retryCount: Int = 0
) : EventNotification() {
    override val notificationType get() = NotificationType.TEMPO
    override val triggerEvents get() = events
}
