package au.com.melmeren.point.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.BroadcastErrorReporter
import au.com.melmeren.point.api.GlobalConfigApi
import au.com.melmeren.point.net.engine.ContextLogger
import au.com.melmeren.point.net.engine.SdkPreferences

/**
 * Refreshes the stored endpoints from the global config (every 7 days).
 */
class GlobalConfigRefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val preferences = SdkPreferences.getInstance(applicationContext)
        refreshGlobalConfig(preferences.getApiKey(), GlobalConfigApi.create(preferences.getGlobalConfigUrl()),
            preferences, BroadcastErrorReporter(applicationContext), ContextLogger(applicationContext))
        return Result.success()
    }
}
