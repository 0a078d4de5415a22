/*
 * Room result type pairing a lifecycle event row with the app state row whose
 * correspondingTriggerId matches its triggerId.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

data class LifecycleEventWithRelationships(
    @Embedded
    val eventEntity: LifecycleEventEntity,

    @Relation(
        parentColumn = "triggerId",
        entityColumn = "correspondingTriggerId"
    )
    val appStateEntity: AppStateEntity

)
