/*
 * A non-fatal BDError with error code 15 whose reason is the message passed in. It is written to a
 * Parcel as one string and read back by CREATOR through the Parcel constructor.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.net.engine.BDError

/**
 * Error from Tempo
 */
class BDTempoError(val message: String): BDError() {

    /**
     * A null string read from the parcel gives an empty message.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override fun getErrorCode() = 15

    override fun getReason() = message

    /**
     * Indicates a fatal error in Point service
     */
    override fun isFatal() = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the message via getReason().
        dest?.writeString(reason)
    }

    override fun describeContents(): Int {
        return 0
    }


    class TempoErrorCreator internal constructor(): Parcelable.Creator<BDTempoError> {

        override fun createFromParcel(parcel: Parcel): BDTempoError {
            return BDTempoError(parcel)
        }

        override fun newArray(size: Int): Array<BDTempoError?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Exposed as a static field so Android can find the creator when it unparcels this error.
         */
        @JvmField
        val CREATOR = TempoErrorCreator()
    }

}
