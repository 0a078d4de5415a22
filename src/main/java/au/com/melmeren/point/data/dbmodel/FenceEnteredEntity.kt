/*
 * Records a fence-entered trigger event in Room: the fence's id and name, the event times and the
 * id of its notification, all copied from a FenceEnteredEvent.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.TriggerEvent
import org.threeten.bp.Instant
import java.util.UUID

@Entity(tableName = "event_fence_entered")
data class FenceEnteredEntity(
    val correspondingNotificationId: Long,
    val fenceId: UUID,
    val fenceName: String,
    val eventTime: Instant,
    val localEventTime: String,
    @PrimaryKey
    val triggerId: Long = UUID.randomUUID().leastSignificantBits
) {

    /**
     * Each call draws a new random triggerId, so two entities built from one event get different
     * keys.
     */
    constructor(correspondingNotificationId: Long, event: TriggerEvent.FenceEnteredEvent) : this(
        correspondingNotificationId,
        event.fenceId,
        event.fenceName,
        event.eventTime,
        event.localEventTime
    )
}
