/*
 * Joins a pending fence row to its zone info and to every fence entry whose
 * correspondingNotificationId equals the row's eventId. The entry list may be empty.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

data class PendingFenceWithRelationships(
    @Embedded
    val pendingFenceEntity: PendingFenceEntity,

    @Relation(parentColumn = "eventId", entityColumn = "correspondingNotificationId")
    val zoneInfo: ZoneInfoEntity,

    @Relation(
        entity = FenceEnteredEntity::class,
        parentColumn = "eventId",
        entityColumn = "correspondingNotificationId"
    )
    val fenceEntryEvents: List<FenceEnteredWithRelationships>

)
