/*
 * Loads a stored lifecycle notification together with its app, device and event rows, and rebuilds
 * the domain LifecycleNotification from them. Room fills the embedded entity first, then matches
 * each @Relation child by its correspondingNotificationId against the parent's generated
 * notificationId. toLifecycleNotification then converts each part to its model type.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TriggerEvent

internal data class LifecycleNotificationWithRelationships(
    @Embedded
    val notificationEventEntity: LifecycleNotificationEventEntity,
    @Relation(entityColumn = "correspondingNotificationId",
        parentColumn = "notificationId")
    val appInfo: AppInfoEntity,
    @Relation(entityColumn = "correspondingNotificationId",
        parentColumn = "notificationId")
    val deviceInfo: DeviceInfoEntity,
    @Relation(entity = LifecycleEventEntity::class,
        entityColumn = "correspondingNotificationId",
        parentColumn = "notificationId")
    val lifecycleEvent: LifecycleEventWithRelationships) {

    fun toLifecycleNotification() : LifecycleNotification {
        // Picks the TriggerEvent subclass from the stored eventType; all four supported types take
        // the same app state, event time and local event time, so a row with GEO_TRIGGER_STOP
        // becomes a GeoTriggerStopEvent built from those three values.
        val event = when(lifecycleEvent.eventEntity.eventType) {
            TriggerEvent.Type.SDK_INIT -> {
                TriggerEvent.SdkInitEvent(
                    lifecycleEvent.appStateEntity.toAppState(),
                    lifecycleEvent.eventEntity.eventTime,
                    lifecycleEvent.eventEntity.localEventTime)
            }
            TriggerEvent.Type.SDK_RESET -> {
                TriggerEvent.SdkResetEvent(
                    lifecycleEvent.appStateEntity.toAppState(),
                    lifecycleEvent.eventEntity.eventTime,
                    lifecycleEvent.eventEntity.localEventTime)
            }
            TriggerEvent.Type.GEO_TRIGGER_START -> {
                TriggerEvent.GeoTriggerStartEvent(
                    lifecycleEvent.appStateEntity.toAppState(),
                    lifecycleEvent.eventEntity.eventTime,
                    lifecycleEvent.eventEntity.localEventTime)
            }
            TriggerEvent.Type.GEO_TRIGGER_STOP -> {
                TriggerEvent.GeoTriggerStopEvent(
                    lifecycleEvent.appStateEntity.toAppState(),
                    lifecycleEvent.eventEntity.eventTime,
                    lifecycleEvent.eventEntity.localEventTime)
            }
            else -> {
                // Any other stored type makes the whole conversion fail rather than being skipped
                // or mapped to a default.
                throw IllegalStateException("${lifecycleEvent.eventEntity.eventType} is not a valid Lifecycle event type")
            }
        }
        // Each stored notification yields exactly one event, so it is wrapped in a single-item
        // list. The stored lifecycleId is passed back rather than the generated row id.
        return LifecycleNotification(
            notificationEventEntity.notificationType,
            appInfo.toAppInfo(),
            listOf(event),
            notificationEventEntity.installRef,
            deviceInfo.toDeviceInfo(),
            notificationEventEntity.projectId,
            notificationEventEntity.submissionTime,
            notificationEventEntity.retryCount,
            notificationEventEntity.lifecycleId)
    }
}
