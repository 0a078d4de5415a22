/*
 * A WorkManager job that reads the config URL and API key from SdkPreferences and fetches the
 * remote config on the IO dispatcher. On success it saves the config through RemoteConfigStore.
 * The job returns failure when either setting is missing, success after saving, and retry for any
 * other fetch result, leaving WorkManager to run it again later.
 */
package au.com.melmeren.point.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.net.engine.RemoteConfigResult
import au.com.melmeren.point.net.engine.RemoteConfigStore
import au.com.melmeren.point.net.engine.SdkPreferences
import au.com.melmeren.point.net.engine.fetchRemoteConfig
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoteConfigWorker(
    context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            val sdkSettings = SdkPreferences.getInstance(applicationContext)
            val configUrl = sdkSettings.getConfigUrl()
            val projectId = sdkSettings.getApiKey()

            if (configUrl == null || projectId == null) {
                return@withContext Result.failure()
            }

            // The stored API key must be a UUID string. UUID.fromString throws
            // IllegalArgumentException for any other format.
            val projectUuid = UUID.fromString(projectId)
            val fetchResult = fetchRemoteConfig(configUrl, projectUuid)

            if (fetchResult is RemoteConfigResult.RemoteConfigSuccess) {
                val remoteConfig = fetchResult.remoteConfig
                RemoteConfigStore.saveConfig(remoteConfig, applicationContext)
                return@withContext Result.success()
            } else {
                return@withContext Result.retry()
            }
        }
    }

}
