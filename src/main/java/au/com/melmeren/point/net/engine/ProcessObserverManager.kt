/*
 * Keeps one process-wide lifecycle observer that reports the app's view state, created on the
 * first state request and reused until stopped. Registering and removing both run on the main
 * dispatcher, and the stored observer they share is assigned and cleared only there.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object ProcessObserverManager : CoroutineScope {

    private var observer: ViewStateObserver? = null
    private val job = Job()

    /**
     * Coroutines launched here run under this one Job, and each launch names its own dispatcher.
     */
    override val coroutineContext: CoroutineContext by ::job

    /**
     * Stop the lifecycle observer (if any active)
     */
    fun stopObserving() {
        observer?.let { toStop ->
            launch(Dispatchers.Main) {
                ProcessLifecycleOwner.get()
                        .apply {
                            lifecycle.removeObserver(toStop)
                        }
                        .also {
                            // Cleared only inside the launched task, after removal, so it stays
                            // set until the main thread runs it.
                            observer = null
                        }
            }
        }
    }

    /**
     * Resolve the latest [ViewState] of the Android Lifecycle application. This will include the
     * status of the foreground service (if active).
     */
    suspend fun awaitViewState(
        context: Context
    ): ViewState {
        return withContext(Dispatchers.Main) {
            // An existing observer's state is returned directly; otherwise a new observer is
            // built, registered and stored.
            observer?.state ?: ProcessLifecycleOwner.get()
                    .run {
                        // Reports true exactly when the service manager currently holds a
                        // foreground notification.
                        ViewStateObserver(
                            lifecycle,
                            usingForegroundService = {
                                ServiceManager2
                                        .getInstance(context)
                                        .foregroundNotification?.run { true } ?: false
                            }
                        )
                    }
                    .also { lifecycleObserver ->
                        ProcessLifecycleOwner.get()
                                .apply {
                                    lifecycle.addObserver(lifecycleObserver)
                                }
                                .also {
                                    observer = lifecycleObserver
                                }
                    }.run {
                        state
                    }
        }
    }
}
