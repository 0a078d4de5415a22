package au.com.melmeren.point.net.engine

import android.content.Context

/**
 * Remembers which tracking keys are switched on or off.
 */
class TrackingManager private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("bdtracking", Context.MODE_PRIVATE)

    fun setTrackingEnabled(key: String, enabled: Boolean) {
        prefs.edit().putBoolean(key, enabled).apply()
    }

    companion object {
        @Volatile
        private var instance: TrackingManager? = null

        fun getInstance(context: Context): TrackingManager = instance ?: synchronized(this) {
            instance ?: TrackingManager(context.applicationContext).also { instance = it }
        }
    }
}
