package au.com.melmeren.point.net.engine

import android.content.Context
import android.os.Build
import au.com.melmeren.point.getVersion

/**
 * The app that hosts the SDK, as sent with every notification.
 */
data class AppInfo(
    val customerApplicationId: String,
    val appBuildVersion: String,
    val customEventMetaData: Map<String, String>,
    val minSdkVersion: String?,
    val compileSdkVersion: String?,
    val targetSdkVersion: String,
    val sdkVersion: String
) {
    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromContext(context: Context): AppInfo {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val applicationInfo = context.applicationInfo
            return AppInfo(
                context.packageName,
                packageInfo.versionName ?: packageInfo.versionCode.toString(),
                ServiceManager2.getInstance(context).metaData ?: emptyMap(),
                if (Build.VERSION.SDK_INT >= 24) applicationInfo.minSdkVersion.toString() else null,
                if (Build.VERSION.SDK_INT >= 31) applicationInfo.compileSdkVersion.toString() else null,
                applicationInfo.targetSdkVersion.toString(),
                getVersion().let { "${it.major}.${it.minor}.${it.patch}" }
            )
        }
    }
}
