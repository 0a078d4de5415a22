/*
 * Stores a fence-exited trigger event as a Room row: fence id and name, distance, required
 * distance, dwell time, event times and its notification id.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.TriggerEvent
import org.threeten.bp.Instant
import java.util.UUID

/**
 * The key is the low 64 bits of a random UUID, fixed when the object is built rather than by the
 * database.
 */
@Entity(tableName = "event_fence_exited")
data class FenceExitedEntity(
    val correspondingNotificationId: Long,
    val fenceId: UUID,
    val fenceName: String,
    val distance: Double,
    val distanceRequired: Double,
    val dwellTime: Long,
    val eventTime: Instant,
    val localEventTime: String,
    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits
) {

    constructor(correspondingNotificationId: Long, event: TriggerEvent.FenceExitedEvent) : this(
        correspondingNotificationId,
        event.fenceId,
        event.fenceName,
        event.distance,
        event.distanceRequired,
        event.dwellTime,
        event.eventTime,
        event.localEventTime
    )
}
