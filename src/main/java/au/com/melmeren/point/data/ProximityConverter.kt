/*
 * Lets Room store Proximity as text; reading an unknown stored value makes valueOf throw.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.application.model.Proximity

class ProximityConverter {
    @TypeConverter
    fun toProximity(value: String): Proximity {
        return Proximity.valueOf(value)
    }

    @TypeConverter
    fun fromProximity(proximity: Proximity): String {
        return proximity.toString()
    }
}
