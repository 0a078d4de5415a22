/*
 * Room result holder that joins a BeaconLostEntity with the location rows and app state whose
 * correspondingTriggerId matches its triggerId.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Embedded
import androidx.room.Relation

data class BeaconLostWithRelationships(
        @Embedded
        val beaconLostEntity: BeaconLostEntity,

        @Relation(entityColumn = "correspondingTriggerId", parentColumn = "triggerId")
        val locations: List<LocationDetailsEntity>,

        @Relation(entityColumn = "correspondingTriggerId", parentColumn = "triggerId")
        val appStateEntity: AppStateEntity
)
