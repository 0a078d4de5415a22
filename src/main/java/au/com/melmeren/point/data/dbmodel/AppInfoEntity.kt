/*
 * Stores one AppInfo snapshot as a Room row in the app_info table, tied to a notification through
 * correspondingNotificationId. The secondary constructor copies every AppInfo field into columns,
 * and toAppInfo copies them back, dropping the rowId and the notification link.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.net.engine.AppInfo

@Entity(tableName = "app_info")
data class AppInfoEntity(
        val correspondingNotificationId: Long,
        val customerApplicationId: String,
        val appBuildVersion: String,
        val customEventMetaData: Map<String, String>,
        val minSdkVersion: String?,
        val compileSdkVersion: String?,
        val targetSdkVersion: String,
        val sdkVersion: String
) {
    /**
     * Room generates rowId on insert because it starts at 0 from both constructors; it is kept
     * outside the data constructor, so equals and copy ignore it.
     */
    @PrimaryKey(autoGenerate = true)
    var rowId: Long = 0

    constructor(correspondingNotificationId: Long, appInfo: AppInfo) : this(
            correspondingNotificationId,
            appInfo.customerApplicationId,
            appInfo.appBuildVersion,
            appInfo.customEventMetaData,
            appInfo.minSdkVersion,
            appInfo.compileSdkVersion,
            appInfo.targetSdkVersion,
            appInfo.sdkVersion
    )

    fun toAppInfo(): AppInfo {
        return AppInfo(customerApplicationId, appBuildVersion, customEventMetaData, minSdkVersion,
                compileSdkVersion, targetSdkVersion, sdkVersion)
    }
}
