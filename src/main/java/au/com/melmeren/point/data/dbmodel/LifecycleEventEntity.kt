/*
 * Stores any TriggerEvent as a Room row of its type, times and notification id, with a random
 * triggerId key made at construction.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.TriggerEvent
import org.threeten.bp.Instant
import java.util.UUID

@Entity(tableName = "event_lifecycle")
data class LifecycleEventEntity(
    val eventType: TriggerEvent.Type,
    val correspondingNotificationId: Long,
    val eventTime: Instant,
    val localEventTime: String,
    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits
) {

    /**
     * Accepts the base TriggerEvent, so any subtype's own fields are dropped and only eventType
     * records which kind it was.
     */
    constructor(correspondingNotificationId: Long, event: TriggerEvent) : this(
        event.eventType,
        correspondingNotificationId,
        event.eventTime,
        event.localEventTime
    )
}
