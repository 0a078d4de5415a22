package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.point.net.engine.AppState

/** Stores an app state as its JSON. */
internal class AppStateConverter {
    private val adapter = MoshiProvider.moshi.adapter(AppState::class.java)

    @TypeConverter
    fun appStateToString(appState: AppState): String = adapter.toJson(appState)

    @TypeConverter
    fun parseAppState(value: String): AppState? = adapter.fromJson(value)
}
