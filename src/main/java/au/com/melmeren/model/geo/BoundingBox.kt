package au.com.melmeren.model.geo

import kotlinx.parcelize.Parcelize

/**
 * A box between two latitudes and two longitudes, given in the order north, east, south, west.
 */
@Parcelize
data class BoundingBox(val north: Double, val east: Double, val south: Double, val west: Double) : Geometry() {
    fun getNorthEast() = Point(north, east)

    fun getSouthWest() = Point(south, west)

    override fun getGeometryType() = "boundingBox"
}
