/*
 * Room converters that store TriggerEvent.Type as its toString text, not the jsonName used in
 * JSON. valueOf must accept that text when reading.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.point.model.TriggerEvent

internal class TriggerEventTypeConverter {
    @TypeConverter
    fun typeToString(type: TriggerEvent.Type): String = type.toString()

    @TypeConverter
    fun parseType(value: String): TriggerEvent.Type = TriggerEvent.Type.valueOf(value)
}
