/*
 * Room result type that pairs a stored fence-entered row with the location rows and the app state
 * row whose correspondingTriggerId equals its triggerId, then maps them back into a
 * FenceEnteredEvent.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.model.TriggerEvent

data class FenceEnteredWithRelationships(
    @Embedded
    val fenceEnteredEntity: FenceEnteredEntity,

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
) {
    /**
     * Location rows are converted in list order; the notification id and triggerId are not carried
     * into the event.
     */
    fun toFenceEnteredEvent() = TriggerEvent.FenceEnteredEvent(
        fenceId = fenceEnteredEntity.fenceId,
        fenceName = fenceEnteredEntity.fenceName,
        locationDetails = locations.map { it.toRealLocationDetails() },
        appState = appStateEntity.toAppState(),
        eventTime = fenceEnteredEntity.eventTime,
        localEventTime = fenceEnteredEntity.localEventTime
    )
}
