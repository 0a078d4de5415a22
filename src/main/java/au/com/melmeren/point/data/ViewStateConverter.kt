/*
 * Lets Room store ViewState as text; reading an unknown stored value makes valueOf throw.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.point.net.engine.ViewState

class ViewStateConverter {
    @TypeConverter
    fun toViewState(value: String): ViewState {
        return ViewState.valueOf(value)
    }

    @TypeConverter
    fun fromViewState(viewState: ViewState): String {
        return viewState.toString()
    }
}
