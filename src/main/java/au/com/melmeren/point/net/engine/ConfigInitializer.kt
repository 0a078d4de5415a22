package au.com.melmeren.point.net.engine

import android.content.Context
import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.api.GlobalConfigApi
import au.com.melmeren.point.background.refreshGlobalConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Outcome of [ConfigInitializer.initialise], delivered on the main thread. */
interface InitializationCallback {
    fun onError(error: BDAuthenticationError)
    fun onCancelled(error: BDAuthenticationError)
    fun onSuccess()
}

/**
 * Fetches the global config for a project id from the global config URL and stores the
 * endpoints it names, as the periodic refresh does.
 */
class ConfigInitializer {
    private var job: Job? = null
    private var callback: InitializationCallback? = null

    fun initialise(apiKey: String, callback: InitializationCallback, context: Context) {
        this.callback = callback
        val preferences = SdkPreferences.getInstance(context)
        job = CoroutineScope(Dispatchers.IO).launch {
            var error: BDError? = null
            refreshGlobalConfig(apiKey, GlobalConfigApi.create(preferences.getGlobalConfigUrl()), preferences,
                { error = it }, ContextLogger(context))
            withContext(Dispatchers.Main) {
                // A cancel that came first has already answered.
                val pending = this@ConfigInitializer.callback ?: return@withContext
                this@ConfigInitializer.callback = null
                val failure = error
                if (failure is BDAuthenticationError) pending.onError(failure) else pending.onSuccess()
            }
        }
    }

    fun cancel() {
        job?.cancel()
        callback?.onCancelled(BDAuthenticationError("Initialisation cancelled"))
        callback = null
    }
}
