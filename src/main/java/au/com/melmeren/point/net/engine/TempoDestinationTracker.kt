package au.com.melmeren.point.net.engine

import au.com.melmeren.point.TempoInvalidDestinationIdError
import au.com.melmeren.point.api.NotificationApi
import au.com.melmeren.point.data.postNotification
import au.com.melmeren.point.model.RealLocationDetails
import au.com.melmeren.point.model.TempoEventNotification
import au.com.melmeren.point.model.TriggerEvent
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.threeten.bp.Instant

/**
 * Tempo tracking: every location update is sent as a TEMPO_UPDATE notification for the
 * destination. The server answering 404 means the destination does not exist: tracking stops and
 * the error is reported.
 */
internal class TempoDestinationTracker(
    private val tracker: TempoLocationTracker,
    private val installationId: UUID,
    private val apiKey: String,
    private val engineInfo: ContextEngineInfo,
    private val notificationApi: NotificationApi,
    private val logger: ContextLogger,
    private val errorCallback: ErrorCallback,
    private val updateIntervalMs: Long,
    private val minUpdateIntervalMs: Long
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var destinationId: String? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            scope.launch {
                val event = TriggerEvent.TempoUpdateEvent(destinationId ?: return@launch,
                    listOf(RealLocationDetails(location.longitude, location.latitude, location.accuracy,
                        Instant.ofEpochMilli(location.time), location.altitude, null, location.bearing, location.speed)),
                    engineInfo.loadAppState())
                val result = postNotification(notification(event), notificationApi, logger)
                if (TempoResultChecker.isTempoNotFound(result, event.eventType)) {
                    errorCallback.onError(TempoInvalidDestinationIdError())
                    stop(TriggerEvent.TempoStopEvent.StopReason.INVALID_DESTINATION)
                }
            }
        }
    }

    /** A stop passes its destination, which is cleared before the stop is sent. */
    private fun notification(event: TriggerEvent, destination: String? = destinationId) = TempoEventNotification(
        engineInfo.appInfo, listOf(event), installationId, UUID.fromString(apiKey), engineInfo.deviceInfo,
        destination ?: "")

    /** The tracker takes its interval in seconds, at least the minimum interval. */
    fun startTracking(destinationId: String, listener: TempoServiceStatusListener) {
        this.destinationId = destinationId
        tracker.requestUpdates(callback, maxOf(updateIntervalMs, minUpdateIntervalMs) / 1000)
        listener.onTempoResult(null)
    }

    suspend fun stop(reason: TriggerEvent.TempoStopEvent.StopReason) {
        val destination = destinationId ?: return
        destinationId = null
        tracker.removeUpdates(callback)
        postNotification(notification(TriggerEvent.TempoStopEvent(destination, reason, engineInfo.loadAppState()), destination),
            notificationApi, logger)
    }
}
