/*
 * Lets Room store a UUID as its string form; UUID.fromString throws on malformed text.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import java.util.UUID

class UuidConverter {
    @TypeConverter
    fun toUuid(value: String): UUID {
        return UUID.fromString(value)
    }

    @TypeConverter
    fun fromUuid(uuid: UUID): String {
        return uuid.toString()
    }
}
