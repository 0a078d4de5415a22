/*
 * Room row for a location fix, tied to a trigger through correspondingTriggerId. Because it
 * implements LocationDetails itself, it can be built from any LocationDetails and turned back into
 * a RealLocationDetails.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.RealLocationDetails
import org.threeten.bp.Instant

@Entity(tableName = "location")
data class LocationDetailsEntity(
    val correspondingTriggerId: Long,
    override val longitude: Double,
    override val latitude: Double,
    override val horizontalAccuracy: Float,
    override val time: Instant,

    override val altitude: Double?,
    override val verticalAccuracy: Float?,
    override val bearing: Float?,
    override val speed: Float?) : LocationDetails {
    /**
     * Left at 0 so Room generates the key on insert; it is not part of the copied location data.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    /**
     * Copies every field of the given location, including the nullable altitude, vertical
     * accuracy, bearing and speed, which stay null when absent.
     */
    constructor(correspondingTriggerId: Long, location: LocationDetails) : this(
        correspondingTriggerId,
        location.longitude,
        location.latitude,
        location.horizontalAccuracy,
        location.time,
        location.altitude,
        location.verticalAccuracy,
        location.bearing,
        location.speed
    )

    fun toRealLocationDetails() : RealLocationDetails {
        return RealLocationDetails(
            longitude,
            latitude,
            horizontalAccuracy,
            time,
            altitude,
            verticalAccuracy,
            bearing,
            speed)
    }
}
