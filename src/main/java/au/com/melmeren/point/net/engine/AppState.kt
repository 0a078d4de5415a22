package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.batteryLevel
import au.com.melmeren.point.locationPermission
import com.squareup.moshi.JsonClass
import org.threeten.bp.Instant

/**
 * The state of the app.
 *
 * @property locationPermission The permission for location
 * @property batteryLevel The battery level of the device
 * @property lastRuleUpdate The time that rules were last updated on this device
 * @property viewState The current state of the application
 * @property foregroundServiceEnabled If the service is running in the foreground
 */
@JsonClass(generateAdapter = true)
data class AppState(
    val locationPermission: LocationPermission,
    val batteryLevel: Int,
    val lastRuleUpdate: Instant?,
    val viewState: ViewState,
    val foregroundServiceEnabled: Boolean
) {
    /**
     * loadBackgroundState hard-codes lastRuleUpdate to null and foregroundServiceEnabled to true
     * instead of querying ProximityEngine and ServiceManager2. Only location permission,
     * battery level and view state are read live in both variants.
     */
    companion object {
        /**
         * Load the current device state
         *
         * @param context Context of the app
         * @return The app state as the device currently is.
         */
        suspend fun loadState(context: Context) = AppState(
            locationPermission(context),
            batteryLevel(context),
            ProximityEngine.getInstance(context).lastRuleUpdate,
            ProcessObserverManager.awaitViewState(context),
            ServiceManager2.getInstance(context).foregroundNotification != null
        )

        /**
         * Load the device state within the background service
         *
         * @param context Context of the app
         * @return The background app state as the device currently is.
         */
        suspend fun loadBackgroundState(context: Context) = AppState(
            locationPermission(context),
            batteryLevel(context),
            null,
            ProcessObserverManager.awaitViewState(context),
            true
        )
    }
}
