package au.com.melmeren.point.net.engine

import android.content.Context
import android.location.Location
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import com.google.android.gms.location.LocationResult

/**
 * Takes location fixes, from the foreground callback or from background deliveries, keeps the
 * latest for the rules request and passes each to the engine.
 */
class LocationProcessor private constructor(private val context: Context) {

    /** Fixes of one result go in order of time, the oldest first. */
    fun processResult(result: LocationResult) {
        result.locations.sortedBy { it.time }.forEach { processLocation(it) }
    }

    fun processLocation(location: Location) {
        SdkPreferences.getInstance(context).saveLocation(
            LocationUpdate(location.time, location.latitude, location.longitude, location.accuracy, location.provider))
        if (location.hasSpeed()) VirtualSpeedSensor.getInstance().update(location.speed)
        ProximityEngine.getInstance(context).onLocation(location)
    }

    companion object {
        @Volatile
        private var instance: LocationProcessor? = null

        @JvmStatic
        fun getInstance(context: Context): LocationProcessor = instance ?: synchronized(this) {
            instance ?: LocationProcessor(context.applicationContext).also { instance = it }
        }
    }
}
