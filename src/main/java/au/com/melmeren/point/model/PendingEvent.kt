package au.com.melmeren.point.model

import au.com.melmeren.model.geo.ISpatialObject
import java.util.UUID

/** An entry held back until its chain can be reported. */
sealed class PendingEvent {
    abstract val zoneInfo: NotificationZoneInfo
    abstract val triggerChainId: UUID
    abstract val spatialObject: ISpatialObject

    data class PendingFenceEvent(
        override val zoneInfo: NotificationZoneInfo,
        override val triggerChainId: UUID,
        override val spatialObject: ISpatialObject,
        val fenceEntryEvents: List<TriggerEvent.FenceEnteredEvent>
    ) : PendingEvent()

    data class PendingBeaconEvent(
        override val zoneInfo: NotificationZoneInfo,
        override val triggerChainId: UUID,
        override val spatialObject: ISpatialObject,
        val beaconDetected: TriggerEvent.BeaconDetectedEvent
    ) : PendingEvent()
}
