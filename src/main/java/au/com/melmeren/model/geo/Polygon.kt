package au.com.melmeren.model.geo

import kotlinx.parcelize.Parcelize

/**
 * A closed ring of vertices; the last vertex joins the first.
 */
@Parcelize
data class Polygon(override val vertices: List<Point>, override val boundingBox: BoundingBox? = null) : Geometry(), Polygonal {
    override fun getGeometryType() = "polygon"
}
