/*
 * Lets Room store NotificationType as text; valueOf throws IllegalArgumentException when a stored
 * value matches no constant.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.point.model.NotificationType

class NotificationTypeConverter {
    @TypeConverter
    fun toNotificationType(value: String): NotificationType {
        return NotificationType.valueOf(value)
    }

    @TypeConverter
    fun fromNotificationType(type: NotificationType): String {
        return type.toString()
    }
}
