/*
 * Carries an authentication failure as a BDError with error code 3 that is always reported as
 * fatal. It is parcelled as its reason string alone, and CREATOR reads that string back through
 * the private Parcel constructor, so writeToParcel and that constructor must stay in step.
 * Equality and the hash code depend only on the reason and the exact runtime class.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.net.engine.BDError

/**
 * Error resulting from an authentication error. This error is fatal.
 */
open class BDAuthenticationError(error: String) : BDError() {

    private val reason: String = error

    /**
     * The non-null assertion makes a parcel holding a null string throw here, where the other
     * error classes fall back to an empty message.
     */
    private constructor(parcel: Parcel) : this(parcel.readString()!!)

    class AuthenticationErrorCreator internal constructor(): Parcelable.Creator<BDAuthenticationError> {
        override fun createFromParcel(source: Parcel): BDAuthenticationError? {
            return BDAuthenticationError(source)
        }

        override fun newArray(size: Int): Array<BDAuthenticationError?> {
            return arrayOfNulls(size)
        }
    }

    override fun getErrorCode() = 3

    override fun getReason() = reason

    /**
     * Indicates a fatal error in Point service
     */
    override fun isFatal() = true

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        // Comparing exact classes keeps an instance of a subclass from equalling a base instance
        // that has the same reason.
        if (javaClass != other.javaClass) return false

        other as BDAuthenticationError

        if (reason != other.getReason()) return false

        return true
    }

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android's Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR = AuthenticationErrorCreator()
    }
}
