package au.com.melmeren.point.net.engine

import com.google.android.gms.location.LocationCallback

/**
 * Defines an abstraction for requesting and removing location updates.
 */
internal interface LocationRequester {

    /**
     * Requests location updates.
     * Results are returned to the [LocationCallback.onLocationResult].
     *
     * @param callback defined for delivery of [LocationCallback.onLocationResult] event
     * @param intervalMillis the interval, in milliseconds
     */
    fun requestUpdates(callback: LocationCallback, intervalMillis: Long)

    /** Removes location updates */
    fun removeUpdates(callback: LocationCallback)
}
