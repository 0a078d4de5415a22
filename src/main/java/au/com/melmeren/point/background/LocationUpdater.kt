package au.com.melmeren.point.background

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Handles the receiving and passing of Location Updates. All locations passed to its
 * LocationUpdateCallback are sorted by accuracy.
 */
internal abstract class LocationUpdater(
    private val locationUpdateCallback: LocationUpdateCallback
) : CoroutineScope {

    /**
     * With only a Job in the context, launched coroutines run on Dispatchers.Default.
     */
    override val coroutineContext: CompletableJob = Job()

    private var stopped = false

    // Guards updateJob and stopped between result delivery and stopping.
    private val mutex = Mutex()

    private var updateJob: Job? = null

    abstract fun startUpdates(request: LocationRequest)

    /**
     * Subclasses must call the callback once updates are off, because stop() only completes after
     * it runs.
     */
    abstract fun performStop(onComplete: (() -> Unit)?)

    fun handleLocationResult(locationResult: LocationResult) {
        launch {
            mutex.withLock {
                // Wait for the previous delivery job to finish before starting a new one.
                updateJob?.join()

                if (stopped) {
                    // Updates have been stopped, drop this result.
                    return@launch
                }

                // This runs on the scope and does not hold the lock. The next result's join() is
                // what keeps batches from interleaving.
                updateJob = launch {
                    // Order locations by accuracy and submit
                    val orderedLocations = locationResult.locations.sortedBy { it.accuracy }
                    for (location in orderedLocations) {
                        // Checked before each location, so a stop during a batch drops the
                        // remaining fixes.
                        if (stopped) {
                            return@launch
                        }
                        locationUpdateCallback.onLocation(location)
                    }
                }
            }
        }
    }

    fun isStopped(): Boolean = stopped

    fun stop(onComplete: () -> Unit) {
        performStop {
            launch {
                mutex.withLock {
                    // Set before cancelling, so a result that is waiting on the lock is dropped
                    // once it gets in.
                    stopped = true

                    // Cancel any pending delivery and wait for it before calling onComplete
                    updateJob?.cancelAndJoin()
                    onComplete()
                }
            }
        }
    }
}
