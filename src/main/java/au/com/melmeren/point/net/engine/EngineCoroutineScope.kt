/*
 * Runs SDK maintenance jobs on a scope with its own Job. reset wipes installation storage, stored
 * notifications, cached remote configuration and preferences. clearDbIfOutdated clears the
 * notification database after an SDK version change. Both launch on Dispatchers.IO and return at
 * once.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.data.RainbowNotificationsDb
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class EngineCoroutineScope : CoroutineScope {

    /**
     * This is a plain Job, not a supervisor, so a failing child cancels it and later launches on
     * this scope do not run.
     */
    override val coroutineContext: CoroutineContext = Job()

    fun reset(context: Context, receiver: ResetResultReceiver) {
        launch(Dispatchers.IO) {

            // clear the user data
            InstallationStorage.getInstance(context).clear()
            InstallationStorage.getInstance(context).reset()

            // Clean the local database notifications
            RainbowNotificationsDb.getInstance(context).clearAll()

            // Clear the Remote Configurations
            RemoteConfigStore.clearCache(context)

            // Clean the SDK settings
            SdkPreferences.getInstance(context).clearAll()

            // The receiver runs on the main thread, only after every clearing step has finished.
            withContext(Dispatchers.Main) {
                receiver.onResetFinished(null)
            }
        }
    }

    fun clearDbIfOutdated(context: Context, rainbowNotificationsDb: RainbowNotificationsDb) {

        launch(Dispatchers.IO) {
            val sdkSettings = SdkPreferences.getInstance(context)

            // The version is saved only after clearAll succeeds, so a failed clear is tried again
            // on the next call.
            if (sdkSettings.getSdkVersion() != "15.4.2") {
                try {
                    // Clean the local database notifications
                    rainbowNotificationsDb.clearAll()

                    // Update SDK version number
                    sdkSettings.setSdkVersion("15.4.2")

                } catch (e: Exception) {
                    BlueDotLogger.log("Error clearing db: " + e, context, true, true)
                }
            }
        }
    }

}
