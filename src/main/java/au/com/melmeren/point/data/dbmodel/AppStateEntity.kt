/*
 * Persists an AppState in the app_state table, linked to the trigger event it describes through
 * correspondingTriggerId. The beacon relationship classes load it by matching that column against
 * an event's triggerId. toAppState rebuilds the AppState and leaves out rowId and the link.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.net.engine.AppState
import au.com.melmeren.point.net.engine.LocationPermission
import au.com.melmeren.point.net.engine.ViewState
import org.threeten.bp.Instant

@Entity(tableName = "app_state")
data class AppStateEntity(
        val correspondingTriggerId: Long,
        val locationPermission: LocationPermission,
        val batteryLevel: Int,
        val lastRuleUpdate: Instant?,
        val viewState: ViewState,
        val foregroundServiceEnabled: Boolean
) {
    /**
     * Left at 0 so Room assigns the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var rowId: Long = 0

    constructor(correspondingTriggerId: Long, appState: AppState) : this(
            correspondingTriggerId,
            appState.locationPermission,
            appState.batteryLevel,
            appState.lastRuleUpdate,
            appState.viewState,
            appState.foregroundServiceEnabled
    )

    fun toAppState(): AppState {
        return AppState(locationPermission, batteryLevel, lastRuleUpdate, viewState, foregroundServiceEnabled)
    }
}
