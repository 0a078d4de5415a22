/*
 * Keeps a pending beacon event as a row in pending_beacon, tied to its trigger chain and spatial
 * object.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.point.model.PendingEvent
import java.util.UUID

@Entity(tableName = "pending_beacon")
data class PendingBeaconEntity(
    val triggerChainId: UUID,
    val spatialObject: ISpatialObject,
    @PrimaryKey(autoGenerate = false)
    val eventId: Long = UUID.randomUUID().leastSignificantBits
) {

    /**
     * Copies only the chain id and spatial object, so every call gets a fresh eventId taken from
     * the low 64 bits of a random UUID.
     */
    constructor(event: PendingEvent.PendingBeaconEvent): this(
        event.triggerChainId,
        event.spatialObject
    )
}
