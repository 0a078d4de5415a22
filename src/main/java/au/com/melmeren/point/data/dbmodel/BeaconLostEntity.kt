/*
 * Stores a beacon-lost trigger event in event_beacon_lost, adding dwellTime to the beacon fields.
 * Related locations and app state point back through triggerId.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.model.TriggerEvent
import org.threeten.bp.Instant
import java.util.UUID

/**
 * triggerId defaults to the low bits of a random UUID, giving each new row its own key.
 */
@Entity(tableName = "event_beacon_lost")
data class BeaconLostEntity(
        val correspondingNotificationId: Long,
        val beaconId: UUID,
        val beaconName: String,
        val proximity: Proximity,
        val dwellTime: Long,
        val eventTime: Instant,
        val localEventTime: String,
        @PrimaryKey
        val triggerId: Long = UUID.randomUUID().leastSignificantBits) {
    /**
     * No triggerId is passed, so each call draws a fresh random key.
     */
    constructor(correspondingNotificationId: Long, event: TriggerEvent.BeaconLostEvent) : this(
            correspondingNotificationId,
            event.beaconId,
            event.beaconName,
            event.proximity,
            event.dwellTime,
            event.eventTime,
            event.localEventTime
    )
}
