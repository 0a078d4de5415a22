package au.com.melmeren.model.geo

/**
 * A shape given by its vertices; the box is optional and callers work it out when it is null.
 */
interface Polygonal {
    val vertices: List<Point>
    val boundingBox: BoundingBox?
}
