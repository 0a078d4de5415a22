/*
 * Holds the latest remote configuration in memory, mirrored to a JSON file in the app's external
 * files directory, and schedules its next refresh. Saving updates memory, rewrites the file and
 * replaces the pending refresh work; loading prefers memory, then the file; clearing cancels the
 * work and drops both copies. getConfigOrDefault never reads the file, so it returns a default
 * config until something has saved or loaded one.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.background.RemoteConfigWorker
import au.com.melmeren.point.networkConstraints
import java.io.File
import java.util.concurrent.TimeUnit

internal object RemoteConfigStore {

    private var cachedConfig: RemoteConfig? = null
    private var cacheFile: File? = null

    @JvmStatic
    fun saveConfig(remoteConfig: RemoteConfig, context: Context) {
        cachedConfig = remoteConfig
        saveToFile(context)

        // The refresh waits refreshInterval seconds, needs the network constraints and retries
        // with exponential backoff starting at one minute.
        val workRequest = OneTimeWorkRequest.Builder(RemoteConfigWorker::class.java)
                .setConstraints(networkConstraints())
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        1L,
                        TimeUnit.MINUTES
                )
                .setInitialDelay(
                        remoteConfig.refreshInterval,
                        TimeUnit.SECONDS
                )
        .build()

        // REPLACE under the fixed name keeps at most one pending refresh, and each save restarts
        // the delay.
        WorkManager
                .getInstance(context)
                .enqueueUniqueWork(
                    "remote_config", ExistingWorkPolicy.REPLACE,
                    workRequest
                )
    }

    private fun getCacheFile(context: Context): File {
        val file = File(
            context.getExternalFilesDir(null)
                .toString() + "/"
        )
        return File(file,
                "RemoteConfig"
        ) }

    @JvmStatic
    fun loadConfig(context: Context): RemoteConfig? {
        return when {
            cachedConfig != null -> {
                cachedConfig
            }
            // The path remembered from an earlier save or load is tried before deriving it again.
            cacheFile != null && cacheFile!!.exists() -> {
                // A read that fails or finds an empty file stores null, so the next call tries the
                // file again.
                cachedConfig = JsonFileStore.readJson(
                        cacheFile!!,
                        RemoteConfig::class.java
                )
                cachedConfig
            }
            else -> {
                val file = getCacheFile(
                        context
                )
                if (!file.exists()) {
                    null
                } else {
                    cacheFile = file
                    cachedConfig = JsonFileStore.readJson(
                            cacheFile!!,
                            RemoteConfig::class.java
                    )
                    cachedConfig
                }
            }
        }
    }

    private fun saveToFile(context: Context) {
        cacheFile = getCacheFile(
                context
        )

        JsonFileStore.writeJson<RemoteConfig?>(
                cachedConfig,
                RemoteConfig::class.java,
                cacheFile!!
        )
    }

    @JvmStatic
    fun clearCache(context: Context) {
        WorkManager.getInstance(context)
                .cancelUniqueWork("remote_config")

        cachedConfig = null
        // When no path was remembered, the derived file is deleted only if it exists.
        cacheFile?.apply {
            delete()
        } ?: getCacheFile(
                context
        ).apply {
            if (exists()) {
                delete()
            }
        }
    }

    @JvmStatic
    fun getConfigOrDefault(): RemoteConfig {
        return if (cachedConfig == null) RemoteConfig() else cachedConfig!!
    }
}
