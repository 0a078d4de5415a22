package au.com.melmeren.point.model

import org.threeten.bp.Instant

/** A location fix as sent with events; accuracies in metres, bearing in degrees, speed in m/s. */
interface LocationDetails {
    val longitude: Double
    val latitude: Double
    val horizontalAccuracy: Float
    val time: Instant
    val altitude: Double?
    val verticalAccuracy: Float?
    val bearing: Float?
    val speed: Float?
}

data class RealLocationDetails(
    override val longitude: Double,
    override val latitude: Double,
    override val horizontalAccuracy: Float,
    override val time: Instant,
    override val altitude: Double?,
    override val verticalAccuracy: Float?,
    override val bearing: Float?,
    override val speed: Float?
) : LocationDetails
