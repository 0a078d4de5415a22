/*
 * Keeps a beacon-detected trigger event in event_beacon_detected with its beacon fields and times.
 * Its locations and app state are stored in their own tables, pointing back via this row's
 * triggerId.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.model.TriggerEvent
import org.threeten.bp.Instant
import java.util.UUID

/**
 * triggerId defaults to the low 64 bits of a random UUID, so each new entity gets its own key.
 */
@Entity(tableName = "event_beacon_detected")
data class BeaconDetectedEntity(
        val correspondingNotificationId: Long,
        val beaconId: UUID,
        val beaconName: String,
        val proximity: Proximity,
        val eventTime: Instant,
        val localEventTime: String,
        @PrimaryKey
        val triggerId: Long = UUID.randomUUID().leastSignificantBits) {
    /**
     * No triggerId is passed here, so each call draws a fresh random key.
     */
    constructor(correspondingNotificationId: Long, event: TriggerEvent.BeaconDetectedEvent) : this(
            correspondingNotificationId ,
            event.beaconId,
            event.beaconName,
            event.proximity,
            event.eventTime,
            event.localEventTime
    )
}
