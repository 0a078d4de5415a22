/*
 * Tracks whether the app is in the foreground, in the background with a foreground service, or
 * plainly in the background, by observing a lifecycle's start and stop events.
 */
package au.com.melmeren.point.net.engine

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal class ViewStateObserver(
    lifecycle: Lifecycle,
    private val usingForegroundService: () -> Boolean
) : DefaultLifecycleObserver {

    /**
     * The state is seeded once from the lifecycle's current state. STARTED or RESUMED counts as
     * foreground, and the service check runs only in other states.
     */
    var state: ViewState = if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        ViewState.FOREGROUND
    } else if (usingForegroundService()) {
        ViewState.FOREGROUND_SERVICE
    } else {
        ViewState.BACKGROUND
    }
        private set

    override fun onStart(owner: LifecycleOwner) {
        state = ViewState.FOREGROUND
    }

    override fun onStop(owner: LifecycleOwner) {
        state = if (usingForegroundService()) ViewState.FOREGROUND_SERVICE else ViewState.BACKGROUND
    }
}
