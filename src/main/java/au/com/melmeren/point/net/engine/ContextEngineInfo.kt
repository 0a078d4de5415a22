/*
 * Answers EngineInfoSource from an Android Context: getAppState loads the background state, and
 * both properties are recomputed on every read, through AppInfo.fromContext and a new DeviceInfo.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.model.DeviceInfo

internal class ContextEngineInfo(private val context: Context): EngineInfoSource {

    /**
     * Uses AppState.loadState, while getAppState uses AppState.loadBackgroundState.
     */
    suspend fun loadAppState() = AppState.loadState(context)

    override suspend fun getAppState() = AppState.loadBackgroundState(context)

    override val appInfo: AppInfo
        get() = AppInfo.fromContext(context)

    override val deviceInfo: DeviceInfo
        get() = DeviceInfo()
}
