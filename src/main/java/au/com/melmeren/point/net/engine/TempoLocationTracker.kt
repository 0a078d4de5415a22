/*
 * Starts and stops high-accuracy fused location updates for Tempo tracking. requestUpdates checks
 * fine-location permission, starts or reuses a HandlerThread and registers the callback on its
 * looper. removeUpdates unregisters the callback, quits that thread and stops the Tempo service.
 * The two calls share the handlerThread field.
 */
package au.com.melmeren.point.net.engine

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import au.com.melmeren.point.LocationPermissionNotGrantedError
import au.com.melmeren.point.LocationServiceNotEnabledError
import au.com.melmeren.point.broadcastServiceError
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

/**
 * Requests and removes fused location updates for Tempo tracking, delivering
 * them on a background [android.os.HandlerThread].
 */
class TempoLocationTracker(private val context: Context) : LocationRequester {

    private val locationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    private var handlerThread: HandlerThread? = null

    override fun requestUpdates(callback: LocationCallback, intervalSeconds: Long) {
        try {
            BlueDotLogger.log(
                "TempoTracker startTracking every: $intervalSeconds secs",
                context,
                true,
                true
            )
            // Without fine-location permission an error is broadcast and no request is made.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                broadcastServiceError(LocationPermissionNotGrantedError(), context)
                return
            }

            // One thread is kept and reused while alive; its looper runs the callbacks and
            // removeUpdates quits it.
            val thread = handlerThread?.takeIf { it.isAlive }
                ?: HandlerThread("Tempo location thread").also {
                    it.start()
                    handlerThread = it
                }
            // Seconds are turned into milliseconds, and the fastest interval uses integer halving.
            // For example, 15 seconds gives an interval of 15000 ms and a fastest interval of
            // (15/2)*1000 = 7000 ms.
            val request = LocationRequest.create()
                .setInterval(intervalSeconds * 1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval((intervalSeconds / 2) * 1000)

            locationClient.requestLocationUpdates(request, callback, thread.looper)
        } catch (e: Exception) {
            broadcastServiceError(
                LocationServiceNotEnabledError("Location provider error", true),
                context
            )
        }
    }

    /**
     * Updates are removed before the looper thread quits, so no callback is sent to a dead looper.
     * The service reference is cleared before stopService, and the notification is then refreshed.
     */
    override fun removeUpdates(callback: LocationCallback) {
        locationClient.removeLocationUpdates(callback)
        handlerThread?.quitSafely()
        handlerThread = null
        ServiceManager2.getInstance(context).setTempoService(null)
        context.stopService(Intent(context, TempoTrackingService::class.java))
        ServiceManager2.getInstance(context).updateForegroundNotification()
    }
}
