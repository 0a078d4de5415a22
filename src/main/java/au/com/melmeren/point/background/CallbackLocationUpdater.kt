/*
 * Delivers fused location updates to an in-process LocationCallback. startUpdates registers that
 * callback, each LocationResult is forwarded to the inherited handleLocationResult, and
 * performStop unregisters the same callback instance. Once removal completes, performStop runs the
 * optional function.
 */
package au.com.melmeren.point.background

import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

internal class CallbackLocationUpdater(
    private val client: FusedLocationProviderClient,
    locationUpdateCallback: LocationUpdateCallback
) : LocationUpdater(locationUpdateCallback) {

    /**
     * Held in a field so that removeLocationUpdates receives the exact instance that was
     * registered. A fresh object would not match the registration, and updates would keep
     * arriving.
     */
    private val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // The qualified this is needed because a bare this here would mean the anonymous
            // LocationCallback.
            this@CallbackLocationUpdater.handleLocationResult(locationResult)
        }
    }

    /**
     * Passing the main looper delivers results, and so handleLocationResult, on the main thread.
     */
    override fun startUpdates(locationRequest: LocationRequest) {
        client.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )
    }

    override fun performStop(function: (() -> Unit)?) {
        client.removeLocationUpdates(locationCallback)
            .addOnCompleteListener(CallbackRemoveListener(function))
    }

}
