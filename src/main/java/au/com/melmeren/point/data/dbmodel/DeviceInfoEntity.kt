/*
 * Stores a DeviceInfo's OS, OS version and device type as a Room row tied to another record's id,
 * and turns the row back into a DeviceInfo.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.DeviceInfo

@Entity(tableName = "device_info")
data class DeviceInfoEntity(
    val correspondingNotificationId: Long,
    val os: String,
    val osVersion: String,
    val deviceType: String
) {

    constructor(correspondingEventId: Long, deviceInfo: DeviceInfo) : this (
        correspondingEventId,
        deviceInfo.os,
        deviceInfo.osVersion,
        deviceInfo.deviceType
    )

    /**
     * Zero lets Room assign the key on insert; because it is declared in the body, it is left out
     * of equals and copy.
     */
    @PrimaryKey(autoGenerate = true)
    var entityId: Long = 0

    fun toDeviceInfo() = DeviceInfo(
        os = os,
        osVersion = osVersion,
        deviceType = deviceType
    )
}
