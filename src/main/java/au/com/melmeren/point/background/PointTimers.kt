/*
 * Runs delayed point updates and resets on the given coroutine scope. Refresh and expiry each call
 * updatePoints after their delay, and reset calls resetPoints. Each kind keeps at most one pending
 * job: scheduling it again cancels the earlier job first, so only the latest delay of that kind
 * fires.
 */
package au.com.melmeren.point.background

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PointTimers @JvmOverloads constructor(
    private val pointService: PointService,
    private val coroutineScope: CoroutineScope = CoroutineScope(Job())
) {
    private var refreshJob: Job? = null
    private var expiryJob: Job? = null
    private var widgetResetJob: Job? = null

    fun scheduleRefresh(millis: Long) {
        refreshJob?.cancel()
        refreshJob = coroutineScope.launch {
            delay(millis)
            pointService.updatePoints()
        }
    }

    fun scheduleReset(millis: Long) {
        widgetResetJob?.cancel()
        widgetResetJob = coroutineScope.launch {
            delay(millis)
            pointService.resetPoints()
        }
    }

    fun scheduleExpiry(millis: Long) {
        expiryJob?.cancel()
        expiryJob = coroutineScope.launch {
            delay(millis)
            pointService.updatePoints()
        }
    }

    fun cancelExpiry() {
        expiryJob?.cancel()
    }

    fun cancelReset() {
        widgetResetJob?.cancel()
    }

    fun cancelRefresh() {
        refreshJob?.cancel()
    }
}
