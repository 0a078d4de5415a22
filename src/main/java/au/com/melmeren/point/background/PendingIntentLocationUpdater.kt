/*
 * Requests fused location updates delivered to a PendingIntent rather than a callback. performStop
 * removes updates for that same intent and runs the optional function once removal completes.
 */
package au.com.melmeren.point.background

import android.app.PendingIntent
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest

internal class PendingIntentLocationUpdater(
    private val client: FusedLocationProviderClient,
    private val backgroundIntent: PendingIntent,
    locationUpdateCallback: LocationUpdateCallback
) : LocationUpdater(locationUpdateCallback) {

    override fun startUpdates(locationRequest: LocationRequest) {
        // Let background deliveries be batched for up to five minutes
        locationRequest.let {
            it.setMaxWaitTime(300000)
        }
        // setMaxWaitTime changes the passed request object itself, so the caller's request keeps
        // the five-minute wait afterwards.
        client.requestLocationUpdates(locationRequest, backgroundIntent)
    }

    override fun performStop(function: (() -> Unit)?) {
        client.removeLocationUpdates(backgroundIntent)
            .addOnCompleteListener(RemoveUpdatesListener(function))
    }

}
