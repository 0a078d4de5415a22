package au.com.melmeren.point.net.engine.lufilter

import au.com.melmeren.model.geo.Point

/**
 * A location fix as the SDK stores it: time (epoch ms), position, accuracy (m) and provider.
 */
class LocationUpdate(
    val timestamp: Long,
    latitude: Double,
    longitude: Double,
    val accuracy: Float,
    val provider: String?
) {
    val point = Point(latitude, longitude)
}
