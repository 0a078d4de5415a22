/*
 * A non-fatal BDError with error code 13 whose reason is the message passed in. It is parcelled as
 * that single string, and CREATOR rebuilds it through the Parcel constructor.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.net.engine.BDError

/**
 * Error from remote config
 */
class BDRemoteConfigError(val message: String) : BDError() {

    /**
     * A null string in the parcel becomes an empty message instead of failing.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override fun describeContents(): Int {
        return 0
    }

    override fun getErrorCode() = 13

    override fun getReason() = message

    /**
     * Indicates a fatal error in Point service
     */
    override fun isFatal() = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the message via getReason().
        dest?.writeString(reason)
    }

    class RemoteConfigErrorCreator internal constructor(): Parcelable.Creator<BDRemoteConfigError> {
        override fun createFromParcel(parcel: Parcel): BDRemoteConfigError {
            return BDRemoteConfigError(parcel)
        }

        override fun newArray(size: Int): Array<BDRemoteConfigError?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField publishes CREATOR as the static field that Android's Parcelable lookup needs.
         */
        @JvmField
        val CREATOR = RemoteConfigErrorCreator()
    }
}
