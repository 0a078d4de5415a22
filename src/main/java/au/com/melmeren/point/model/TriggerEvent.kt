package au.com.melmeren.point.model

import au.com.melmeren.application.model.Proximity
import au.com.melmeren.point.net.engine.AppState
import java.util.UUID
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId

/** The local wall-clock time of an instant, with its offset, e.g. 2024-05-01T10:00+10:00. */
private fun localTime(instant: Instant) = instant.atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()

/**
 * Something that happened, as sent in notifications. The JSON key "eventType" carries the type's
 * jsonName (PolymorphicAdapters).
 */
sealed class TriggerEvent {
    abstract val eventType: Type
    abstract val eventTime: Instant
    abstract val localEventTime: String
    abstract val applicationState: AppState

    enum class Type(val jsonName: String) {
        FENCE_ENTERED("fenceEntered"),
        FENCE_EXITED("fenceExited"),
        BEACON_DETECTED("beaconDetected"),
        BEACON_LOST("beaconLost"),
        TEMPO_UPDATE("tempoUpdate"),
        TEMPO_STOP("tempoStop"),
        SDK_INIT("sdkInit"),
        SDK_RESET("sdkReset"),
        GEO_TRIGGER_START("geoTriggerStart"),
        GEO_TRIGGER_STOP("geoTriggerStop")
    }

    class FenceEnteredEvent(
        val fenceId: UUID,
        val fenceName: String,
        val locationDetails: List<RealLocationDetails>,
        val appState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = localTime(eventTime)
    ) : TriggerEvent() {
        override val eventType get() = Type.FENCE_ENTERED
        override val applicationState get() = appState
        val locations get() = locationDetails
    }

    class FenceExitedEvent(
        val fenceId: UUID,
        val fenceName: String,
        val distance: Double,
        val distanceRequired: Double,
        val dwellTime: Long,
        val locations: List<RealLocationDetails>,
        val appState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = localTime(eventTime)
    ) : TriggerEvent() {
        override val eventType get() = Type.FENCE_EXITED
        override val applicationState get() = appState
    }

    class BeaconDetectedEvent(
        val beaconId: UUID,
        val beaconName: String,
        val proximity: Proximity,
        val locations: List<RealLocationDetails>,
        val appState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = localTime(eventTime)
    ) : TriggerEvent() {
        override val eventType get() = Type.BEACON_DETECTED
        override val applicationState get() = appState
    }

    class BeaconLostEvent(
        val beaconId: UUID,
        val beaconName: String,
        val proximity: Proximity,
        val dwellTime: Long,
        val locations: List<RealLocationDetails>,
        val appState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = localTime(eventTime)
    ) : TriggerEvent() {
        override val eventType get() = Type.BEACON_LOST
        override val applicationState get() = appState
    }

    class TempoUpdateEvent(
        val destinationId: String,
        val locations: List<RealLocationDetails>,
        val appState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = localTime(eventTime)
    ) : TriggerEvent() {
        override val eventType get() = Type.TEMPO_UPDATE
        override val applicationState get() = appState
    }

    class TempoStopEvent(
        val destinationId: String,
        val stopReason: StopReason,
        val appState: AppState,
        override val eventTime: Instant = Instant.now(),
        override val localEventTime: String = localTime(eventTime)
    ) : TriggerEvent() {
        override val eventType get() = Type.TEMPO_STOP
        override val applicationState get() = appState

        /** The reason is written as the constant's name, which StopReasonAdapter reads back. */
        enum class StopReason {
            SDK_LOGOUT, STOPPED_BY_APP, INVALID_DESTINATION;

            val reason: String get() = name
        }
    }

    /** The SDK lifecycle events: the app state and the time alone. */
    sealed class LifecycleEvent(
        val appState: AppState,
        override val eventTime: Instant,
        override val localEventTime: String
    ) : TriggerEvent() {
        override val applicationState get() = appState
    }

    class SdkInitEvent(appState: AppState, eventTime: Instant = Instant.now(), localEventTime: String = localTime(eventTime)) :
        LifecycleEvent(appState, eventTime, localEventTime) {
        override val eventType get() = Type.SDK_INIT
    }

    class SdkResetEvent(appState: AppState, eventTime: Instant = Instant.now(), localEventTime: String = localTime(eventTime)) :
        LifecycleEvent(appState, eventTime, localEventTime) {
        override val eventType get() = Type.SDK_RESET
    }

    class GeoTriggerStartEvent(appState: AppState, eventTime: Instant = Instant.now(), localEventTime: String = localTime(eventTime)) :
        LifecycleEvent(appState, eventTime, localEventTime) {
        override val eventType get() = Type.GEO_TRIGGER_START
    }

    class GeoTriggerStopEvent(appState: AppState, eventTime: Instant = Instant.now(), localEventTime: String = localTime(eventTime)) :
        LifecycleEvent(appState, eventTime, localEventTime) {
        override val eventType get() = Type.GEO_TRIGGER_STOP
    }
}
