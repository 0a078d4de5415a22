package au.com.melmeren.point.net.engine

import android.content.Context
import android.location.Location
import androidx.work.WorkManager
import au.com.melmeren.application.model.action.ApplicationNotificationAction
import au.com.melmeren.application.model.action.ZoneCheckInOutAction
import au.com.melmeren.application.model.filter.impl.BeaconFilter
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.point.BDGeoTriggerError
import au.com.melmeren.point.api.NotificationApi
import au.com.melmeren.point.background.NotificationRetryScheduler
import au.com.melmeren.point.background.RuleSetUpdateListener
import au.com.melmeren.point.background.RulesController
import au.com.melmeren.point.background.RulesManager
import au.com.melmeren.point.background.WorkManagerRulesScheduler
import au.com.melmeren.point.broadcastServiceError
import au.com.melmeren.point.data.MoshiProvider
import au.com.melmeren.point.data.RainbowNotificationsDb
import au.com.melmeren.point.data.sendNotification
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.NotificationZoneInfo
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.model.RealLocationDetails
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.ruleEngine.model.action.Action
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.ConditionFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CriteriaFilter
import au.com.melmeren.ruleEngine.model.rule.Rule
import au.com.melmeren.ruleEngine.model.rule.RuleSet
import au.com.melmeren.web.api.model.rules.RulesResponse
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.threeten.bp.Instant

/**
 * The geofence engine. It holds the zones of the current rule set (downloaded by
 * RuleDownloadWorker through [rulesController]), checks each location fix against their fences
 * and reports zone entries and exits through [ServiceManager2]'s broadcasts and as trigger
 * notifications.
 */
class ProximityEngine private constructor(private val context: Context) : RuleSetUpdateListener {

    private class Zone(val info: ZoneInfo, val rule: Rule, val fences: Map<String, Fence>)

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Trigger notifications are sent one at a time, in the order of the fixes. */
    private val triggerLock = Mutex()

    @Volatile
    private var zones: List<Zone> = emptyList()

    /** Entry time (epoch ms) of each fence that is checked in, by zone id and fence id. */
    private val checkedIn = HashMap<String, Long>()

    /** Time of the last entry of each fence, for the rule's suppression period. */
    private val lastEntry = HashMap<String, Long>()

    /** The fix at which each checked-in fence was entered. */
    private val entryLocations = HashMap<String, Location>()

    private var metaData: Map<String, String> = emptyMap()

    var lastRuleUpdate: Instant? = null
        private set

    internal var rulesController: RulesController = newRulesController()
        private set

    private fun newRulesController(): RulesController = RulesManager(
        this,
        SdkPreferences.getInstance(context),
        WorkManagerRulesScheduler(WorkManager.getInstance(context), RuleDownloadWorker::class.java),
        ContextLogger(context),
        prepareRulesResponse = { rulesAdapter.fromJson(it) ?: throw IllegalArgumentException("Empty rules") }
    )

    /** Applies the stored rules (or downloads them) for a new session. */
    fun start() {
        rulesController.stop()
        rulesController = newRulesController()
        rulesController.restorePersistedRules()
    }

    fun stop() {
        rulesController.stop()
        synchronized(checkedIn) {
            checkedIn.clear()
            entryLocations.clear()
        }
    }

    fun setMetaData(metaData: Map<String, String>) {
        this.metaData = metaData
    }

    fun reportError(message: String?) {
        broadcastServiceError(BDGeoTriggerError(message ?: "Rules download failed"), context)
    }

    /**
     * Each rule with a zone check-in/out action is a zone; its fence and beacon filters give the
     * zone's fences and beacons.
     */
    override fun onRuleSetUpdated(ruleSet: RuleSet) {
        zones = ruleSet.rules.orEmpty().mapNotNull { rule ->
            val action = RuleActions.getZoneCheckInOutAction(rule) ?: return@mapNotNull null
            val info = ZoneInfo(action.zoneId, action.zoneName, action.isCheckOut,
                customData = action.customData ?: emptyMap())
            val fences = HashMap<String, Fence>()
            RuleActions.getFenceFilters(rule).forEach { filter ->
                when (filter) {
                    is FenceFilter -> filter.fences.forEach {
                        fences[it.id] = it
                        info.addFence(FenceInfo(it.id, it.name, it.geometry))
                    }
                    is BeaconFilter -> filter.beacons.forEach {
                        info.addBeacon(BeaconInfo(it.id, it.name, it.macAddress, it.location, null, null, null))
                    }
                }
            }
            Zone(info, rule, fences)
        }
        lastRuleUpdate = Instant.now()
        ServiceManager2.getInstance(context).updateZoneInfos(ArrayList(zones.map { it.info }))
    }

    /**
     * A fence is entered when a fix falls inside it and it was not checked in, unless it was
     * entered within the rule's suppression period; it is left when a later fix falls outside.
     * Exits are reported for check-out zones, with the dwell time in minutes.
     */
    fun onLocation(location: Location) = synchronized(checkedIn) {
        for (zone in zones) {
            if (!zone.info.isZoneEnabled) continue
            for (fence in zone.info.fences) {
                val key = zone.info.zoneId + "/" + fence.id
                val inside = contains(fence.geometry, location.latitude, location.longitude)
                val entryTime = checkedIn[key]
                if (inside && entryTime == null) {
                    val suppressionMs = (RuleActions.getSuppressionSeconds(zone.rule) * 1000).toLong()
                    val last = lastEntry[key]
                    if (last != null && location.time - last < suppressionMs) continue
                    checkedIn[key] = location.time
                    lastEntry[key] = location.time
                    entryLocations[key] = location
                    ServiceManager2.getInstance(context).broadcastZoneEntry(
                        ZoneEntryEvent(fence, zone.info, LocationInfo(location), zone.info.isCheckOut == true))
                    sendTrigger(zone, fence, location, null, 0)
                } else if (!inside && entryTime != null) {
                    checkedIn.remove(key)
                    val entryLocation = entryLocations.remove(key)
                    if (zone.info.isCheckOut == true) {
                        val dwellMinutes = ((location.time - entryTime) / 60_000).toInt()
                        ServiceManager2.getInstance(context).broadcastZoneExit(ZoneExitEvent(fence, zone.info, dwellMinutes))
                        sendTrigger(zone, fence, location, entryLocation ?: location, location.time - entryTime)
                    }
                }
            }
        }
    }

    /**
     * Reports an entry (entry == null) or an exit to the notifications endpoint. The entry of a
     * check-out zone is kept as a pending event, so its exit goes in the same trigger chain. Fence
     * and zone ids are UUIDs in the rules.
     */
    private fun sendTrigger(zone: Zone, fence: FenceInfo, location: Location, entry: Location?, dwellMs: Long) {
        val preferences = SdkPreferences.getInstance(context)
        val notificationUrl = preferences.getNotificationUrl() ?: return
        val projectId = preferences.getApiKey() ?: return
        // Started at once, so the fair lock is queued for in call order.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { triggerLock.withLock {
            try {
                val engineInfo = ContextEngineInfo(context)
                val appState = engineInfo.loadAppState()
                val dao = RainbowNotificationsDb.getInstance(context).dao
                val fenceId = UUID.fromString(fence.id)
                val details = listOf(RealLocationDetails(location.longitude, location.latitude, location.accuracy,
                    Instant.ofEpochMilli(location.time), if (location.hasAltitude()) location.altitude else null, null,
                    if (location.hasBearing()) location.bearing else null, if (location.hasSpeed()) location.speed else null))
                val zoneInfo = NotificationZoneInfo(UUID.fromString(zone.info.zoneId), zone.info.zoneName ?: "",
                    zone.info.getCustomData() ?: emptyMap())
                val pending = dao.getPendingFenceEvents().firstOrNull { (it.spatialObject as? Fence)?.id == fence.id }
                val chain = if (entry == null) UUID.randomUUID() else pending?.triggerChainId ?: UUID.randomUUID()
                val event = if (entry == null) TriggerEvent.FenceEnteredEvent(fenceId, fence.name, details, appState)
                else TriggerEvent.FenceExitedEvent(fenceId, fence.name, FloatArray(1).also {
                    Location.distanceBetween(entry.latitude, entry.longitude, location.latitude, location.longitude, it)
                }[0].toDouble(), 0.0, dwellMs / 1000, details, appState)
                sendNotification(TriggerEventNotification(
                    if (entry == null) NotificationType.ENTRY else NotificationType.EXIT, zoneInfo, engineInfo.appInfo,
                    listOf(event), UUID.fromString(ServiceManager2.getInstance(context).installationId),
                    UUID.fromString(projectId), engineInfo.deviceInfo, triggerChainId = chain),
                    dao, NotificationApi.create(notificationUrl), NotificationRetryScheduler(context), ContextLogger(context))
                // EventDao's savePendingEvent stores the entry of a check-out zone as a pending
                // event, and its deletePendingEvent removes the fence's pending event.
                if (event is TriggerEvent.FenceEnteredEvent && zone.info.isCheckOut == true) {
                    dao.savePendingEvent(PendingEvent.PendingFenceEvent(zoneInfo, chain, zone.fences.getValue(fence.id), listOf(event)))
                } else if (pending != null) {
                    dao.deletePendingEvent(pending)
                }
            } catch (e: Exception) {
                BlueDotLogger.log("Trigger notification not sent: ${e.message}", context, true, true)
            }
        } }
    }

    companion object {
        @Volatile
        private var instance: ProximityEngine? = null

        @JvmStatic
        fun getInstance(context: Context): ProximityEngine = instance ?: synchronized(this) {
            instance ?: ProximityEngine(context.applicationContext).also { instance = it }
        }

        /** The rules JSON: filters and actions are told apart by their "type". */
        private val rulesAdapter = MoshiProvider.moshi.newBuilder()
            .add(PolymorphicJsonAdapterFactory.of(Filter::class.java, "type")
                .withSubtype(CompositeFilter::class.java, "composite")
                .withSubtype(FenceFilter::class.java, "fence")
                .withSubtype(BeaconFilter::class.java, "beacon")
                .withSubtype(ConditionFilter::class.java, "condition")
                .withSubtype(CriteriaFilter::class.java, "criteria"))
            .add(PolymorphicJsonAdapterFactory.of(Action::class.java, "type")
                .withSubtype(ZoneCheckInOutAction::class.java, "zoneCheckInOut")
                .withSubtype(ApplicationNotificationAction::class.java, "applicationNotification"))
            .build()
            .adapter(RulesResponse::class.java)

        /** Whether a point lies in a shape; points and lines have no inside. */
        @JvmStatic
        fun contains(geometry: Geometry, latitude: Double, longitude: Double): Boolean = when (geometry) {
            is Circle -> FloatArray(1).also {
                Location.distanceBetween(geometry.center.latitude, geometry.center.longitude, latitude, longitude, it)
            }[0] <= geometry.radius
            is BoundingBox -> latitude in geometry.south..geometry.north && longitude in geometry.west..geometry.east
            is Polygon -> {
                // Ray casting: count the edges that a ray towards the east crosses.
                var inside = false
                val v = geometry.vertices
                var j = v.size - 1
                for (i in v.indices) {
                    if ((v[i].latitude > latitude) != (v[j].latitude > latitude) &&
                        longitude < (v[j].longitude - v[i].longitude) * (latitude - v[i].latitude) /
                        (v[j].latitude - v[i].latitude) + v[i].longitude) inside = !inside
                    j = i
                }
                inside
            }
            else -> false
        }
    }
}
