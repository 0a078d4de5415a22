/*
 * Joins a pending beacon row to the zone info and beacon detection stored under its eventId, which
 * those tables keep in correspondingNotificationId.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

data class PendingBeaconWithRelationships(
    @Embedded
    val pendingBeaconEntity: PendingBeaconEntity,

    @Relation(parentColumn = "eventId", entityColumn = "correspondingNotificationId")
    val zoneInfo: ZoneInfoEntity,

    @Relation(
        entity = BeaconDetectedEntity::class,
        parentColumn = "eventId",
        entityColumn = "correspondingNotificationId"
    )
    val beaconDetectedWithRelationships: BeaconDetectedWithRelationships
)
