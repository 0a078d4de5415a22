/*
 * Room result type joining a fence-exited row to its location rows and app state row by triggerId;
 * unlike the entered variant, it has no mapping back to an event.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

data class FenceExitedWithRelationships(
    @Embedded
    val fenceExitedEntity: FenceExitedEntity,

    @Relation(
        parentColumn = "triggerId",
        entityColumn = "correspondingTriggerId"
    )
    val locations: List<LocationDetailsEntity>,

    @Relation(
        parentColumn = "triggerId",
        entityColumn = "correspondingTriggerId"
    )
    val appStateEntity: AppStateEntity
)
