/*
 * Room result holder that loads a BeaconDetectedEntity together with the LocationDetailsEntity
 * rows and AppStateEntity whose correspondingTriggerId equals its triggerId. It turns the combined
 * rows back into a TriggerEvent.BeaconDetectedEvent.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation
import au.com.melmeren.point.model.TriggerEvent

data class BeaconDetectedWithRelationships(
        @Embedded
        val beaconDetectedEntity: BeaconDetectedEntity,

        @Relation(entityColumn = "correspondingTriggerId", parentColumn = "triggerId")
        val locations: List<LocationDetailsEntity>,

        @Relation(entityColumn = "correspondingTriggerId", parentColumn = "triggerId")
        val appStateEntity: AppStateEntity
) {

    /**
     * Each location goes through toRealLocationDetails, keeping list order.
     * correspondingNotificationId and triggerId are not carried into the event.
     */
    fun toBeaconDetectedEvent(): TriggerEvent.BeaconDetectedEvent {
        return TriggerEvent.BeaconDetectedEvent(
                beaconDetectedEntity.beaconId,
                beaconDetectedEntity.beaconName,
                beaconDetectedEntity.proximity,
                locations.map { it.toRealLocationDetails() },
                appStateEntity.toAppState(),
                beaconDetectedEntity.eventTime,
                beaconDetectedEntity.localEventTime
        )
    }

}
