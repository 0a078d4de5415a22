/*
 * Turns a stored notification row and its child rows into a TriggerEventNotification model. Room
 * loads the notification row first. It then fills each related field by matching the row's
 * notificationId against correspondingNotificationId in the zone, app, device and four event
 * tables. toTriggerEventNotification converts each child to its model type and merges the four
 * event lists into one sorted list.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEventNotification

/**
 * The zone, app and device relations are single objects, so each expects one row keyed to this
 * notification. The four event relations may hold any number of rows, including none.
 */
internal data class NotificationWithRelationships(
    @Embedded
    val notificationEventEntity: NotificationEventEntity,

    @Relation(parentColumn = "notificationId", entityColumn = "correspondingNotificationId")
    val zoneInfo: ZoneInfoEntity,

    @Relation(parentColumn = "notificationId", entityColumn = "correspondingNotificationId")
    val appInfo: AppInfoEntity,

    @Relation(parentColumn = "notificationId", entityColumn = "correspondingNotificationId")
    val deviceInfo: DeviceInfoEntity,

    @Relation(
        entity = FenceEnteredEntity::class,
        parentColumn = "notificationId",
        entityColumn = "correspondingNotificationId"
    )
    val fenceEnteredEvents: List<FenceEnteredWithRelationships>,

    @Relation(
        entity = FenceExitedEntity::class,
        parentColumn = "notificationId",
        entityColumn = "correspondingNotificationId"
    )
    val fenceExitedEvents: List<FenceExitedWithRelationships>,

    @Relation(
        entity = BeaconDetectedEntity::class,
        parentColumn = "notificationId",
        entityColumn = "correspondingNotificationId"
    )
    val beaconDetectedEvents: List<BeaconDetectedWithRelationships>,

    @Relation(
        entity = BeaconLostEntity::class,
        parentColumn = "notificationId",
        entityColumn = "correspondingNotificationId"
    )
    val beaconLostEvents: List<BeaconLostWithRelationships>
) {

    fun toTriggerEventNotification(): TriggerEventNotification {
        // The lists are joined in a fixed order: entered, exited, detected, lost. For example, two
        // fence entries and one beacon loss give a three-item list. The sort below, not this
        // order, decides the final sequence.
        val allEvents: List<TriggerEvent> = fenceEnteredEvents.map {
            // Each event takes its own converted location list and app state, so it keeps the
            // context stored with its row.
            TriggerEvent.FenceEnteredEvent(
                it.fenceEnteredEntity.fenceId,
                it.fenceEnteredEntity.fenceName,
                it.locations.map { it.toRealLocationDetails() },
                it.appStateEntity.toAppState(),
                it.fenceEnteredEntity.eventTime,
                it.fenceEnteredEntity.localEventTime
            )
        } + fenceExitedEvents.map {
            // Exit events add the distance, required distance and dwell time, which the entry
            // variant does not have.
            TriggerEvent.FenceExitedEvent(
                it.fenceExitedEntity.fenceId,
                it.fenceExitedEntity.fenceName,
                it.fenceExitedEntity.distance,
                it.fenceExitedEntity.distanceRequired,
                it.fenceExitedEntity.dwellTime,
                it.locations.map { it.toRealLocationDetails() },
                it.appStateEntity.toAppState(),
                it.fenceExitedEntity.eventTime,
                it.fenceExitedEntity.localEventTime
            )
        } + beaconDetectedEvents.map {
            // Beacon detections carry proximity where the fence events carry distance fields.
            TriggerEvent.BeaconDetectedEvent(
                it.beaconDetectedEntity.beaconId,
                it.beaconDetectedEntity.beaconName,
                it.beaconDetectedEntity.proximity,
                it.locations.map { it.toRealLocationDetails() },
                it.appStateEntity.toAppState(),
                it.beaconDetectedEntity.eventTime,
                it.beaconDetectedEntity.localEventTime
            )
        } + beaconLostEvents.map {
            // Beacon losses add dwell time to the fields of a detection.
            TriggerEvent.BeaconLostEvent(
                it.beaconLostEntity.beaconId,
                it.beaconLostEntity.beaconName,
                it.beaconLostEntity.proximity,
                it.beaconLostEntity.dwellTime,
                it.locations.map { it.toRealLocationDetails() },
                it.appStateEntity.toAppState(),
                it.beaconLostEntity.eventTime,
                it.beaconLostEntity.localEventTime
            )

        }
        // Header fields come straight from the notification row, with installRef passed as
        // installId and retryCount as requestRetryCount. If every event list is empty, events is
        // an empty list.
        return TriggerEventNotification(
            type = notificationEventEntity.notificationType,
            notificationZoneInfo = zoneInfo.toNotificationZoneInfo(),
            appInfo = appInfo.toAppInfo(),
            events = allEvents.sortedWith(TriggerEventComparator()),
            installId = notificationEventEntity.installRef,
            projectId = notificationEventEntity.projectId,
            deviceInfo = deviceInfo.toDeviceInfo(),
            submissionTime = notificationEventEntity.submissionTime,
            triggerChainId = notificationEventEntity.triggerChainId,
            requestRetryCount = notificationEventEntity.retryCount
        )
    }
}
