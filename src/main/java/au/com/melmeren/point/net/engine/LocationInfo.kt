package au.com.melmeren.point.net.engine

import android.location.Location
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The location at which a zone was entered. Speed (m/s) and bearing (degrees) are null when the
 * fix had none.
 */
@Parcelize
data class LocationInfo(
    val latitude: Double,
    val longitude: Double,
    val timeStamp: Long,
    private val speedValue: Double?,
    private val bearingValue: Double?
) : Parcelable {
    internal constructor(location: Location) : this(
        location.latitude, location.longitude, location.time,
        if (location.hasSpeed()) location.speed.toDouble() else null,
        if (location.hasBearing()) location.bearing.toDouble() else null
    )

    fun hasSpeed() = speedValue != null

    fun getSpeed() = speedValue ?: 0.0

    fun hasBearing() = bearingValue != null

    fun getBearing() = bearingValue ?: 0.0
}
