package au.com.melmeren.model.geo

import kotlinx.parcelize.Parcelize

/**
 * An open line; it has no inside, so nothing is ever contained in it.
 */
@Parcelize
data class LineString(val points: List<Point>) : Geometry() {
    override fun getGeometryType() = "lineString"
}
