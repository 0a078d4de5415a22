package au.com.melmeren.point.net.engine

import android.os.Parcelable
import au.com.melmeren.model.geo.Geometry
import kotlinx.parcelize.Parcelize

/**
 * A fence of a zone: its id, name and shape.
 */
@Parcelize
data class FenceInfo(val id: String, val name: String, val geometry: Geometry) : Parcelable
