/*
 * Stores a zone's id, name and custom data in zone_info, linked to its parent through
 * correspondingNotificationId, and converts the row back to NotificationZoneInfo.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.NotificationZoneInfo
import java.util.UUID

@Entity(tableName = "zone_info")
data class ZoneInfoEntity(
    val correspondingNotificationId: Long,
    val id: UUID,
    val name: String,
    val customData: Map<String, String>
) {

    constructor(correspondingNotificationId: Long, zoneInfo: NotificationZoneInfo) :
            this(correspondingNotificationId, zoneInfo.id, zoneInfo.name, zoneInfo.customData)

    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it. The default of 0
     * lets Room assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var primaryKey: Long = 0

    fun toNotificationZoneInfo() = NotificationZoneInfo(this.id, this.name, this.customData)
}
