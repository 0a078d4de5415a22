package au.com.melmeren.model.geo

import kotlinx.parcelize.Parcelize

/**
 * @property radius the radius in metres
 */
@Parcelize
data class Circle(val center: Point, val radius: Double) : Geometry() {
    override fun getGeometryType() = "circle"
}
