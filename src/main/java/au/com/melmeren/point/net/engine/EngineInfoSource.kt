/*
 * Abstracts where app state, app info and device info come from.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.point.model.DeviceInfo

internal interface EngineInfoSource {
    suspend fun getAppState(): AppState
    val appInfo: AppInfo
    val deviceInfo: DeviceInfo
}
