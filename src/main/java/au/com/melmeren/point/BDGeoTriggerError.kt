package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.net.engine.BDError

/**
 * Error from a geotrigger
 *
 * @property message error message retrieved from the geotrigger error
 */
data class BDGeoTriggerError(private val message: String): BDError() {
    /**
     * A null string in the parcel becomes an empty message instead of throwing.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Code 14 identifies geotrigger errors to receivers.
     */
    override fun getErrorCode() = 14

    override fun getReason() = message

    /**
     * Indicates a fatal error in Point service
     */
    override fun isFatal() = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes getReason(), which is the message.
        dest?.writeString(reason)
    }

    class GeoTriggerErrorCreator internal constructor(): Parcelable.Creator<BDGeoTriggerError> {

        override fun createFromParcel(parcel: Parcel): BDGeoTriggerError {
            return BDGeoTriggerError(parcel)
        }

        override fun newArray(size: Int): Array<BDGeoTriggerError?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = GeoTriggerErrorCreator()
    }

}
