package au.com.melmeren.point.net.engine

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import au.com.melmeren.point.LocationPermissionNotGrantedError
import au.com.melmeren.point.background.CallbackLocationUpdater
import au.com.melmeren.point.background.LocationUpdateCallback
import au.com.melmeren.point.background.LocationUpdater
import au.com.melmeren.point.background.PendingIntentLocationUpdater
import au.com.melmeren.point.broadcastServiceError
import au.com.melmeren.point.pendingIntentFlags
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

/**
 * Runs one geotriggering session: the engine with its rules, and fused location updates. With a
 * foreground notification the updates come to a callback; without one they are delivered to
 * [LocationUpdatesReceiver].
 */
internal class SessionTracker private constructor(private val context: Context) : LocationUpdateCallback {

    private var updater: LocationUpdater? = null

    fun initialise(context: Context) {
        ProximityEngine.getInstance(context).start()
        val client = LocationServices.getFusedLocationProviderClient(context)
        val updater = if (ServiceManager2.getInstance(context).foregroundNotification != null) {
            CallbackLocationUpdater(client, this)
        } else {
            val intent = Intent(context, LocationUpdatesReceiver::class.java)
                .setAction(LocationUpdatesReceiver.ACTION_PROCESS_UPDATES)
            PendingIntentLocationUpdater(client, PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags(true)), this)
        }
        this.updater = updater
        try {
            updater.startUpdates(LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(INTERVAL_MS)
                .setFastestInterval(INTERVAL_MS / 2))
        } catch (e: SecurityException) {
            broadcastServiceError(LocationPermissionNotGrantedError(), context)
        }
    }

    override fun onLocation(location: Location) {
        LocationProcessor.getInstance(context).processLocation(location)
    }

    /**
     * Stops the updates and the engine, then runs the callback and reports the end of
     * geotriggering.
     */
    fun onSessionEnd(callback: Runnable) {
        val finish = {
            ProximityEngine.getInstance(context).stop()
            callback.run()
            ServiceManager2.getInstance(context).clearGeoTriggering()
        }
        updater?.stop(finish) ?: finish()
        updater = null
    }

    companion object {
        private const val INTERVAL_MS = 60_000L

        @JvmStatic
        fun create(context: Context) = SessionTracker(context.applicationContext)
    }
}
