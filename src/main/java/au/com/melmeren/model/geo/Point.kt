package au.com.melmeren.model.geo

import kotlinx.parcelize.Parcelize

@Parcelize
data class Point(val latitude: Double, val longitude: Double) : Geometry() {
    override fun getGeometryType() = "point"
}
