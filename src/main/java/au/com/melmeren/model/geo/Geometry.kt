package au.com.melmeren.model.geo

import android.os.Parcelable

/**
 * Base of every fence shape. The type name is not stored: the JSON label (key "geometry") and
 * the class say the same thing.
 */
abstract class Geometry : Parcelable {
    abstract fun getGeometryType(): String
}
