/*
 * Persists trigger notifications, lifecycle notifications and pending fence or beacon events in
 * Room, and rebuilds them as model objects for callers of NotificationDao. Each write inserts a
 * parent row first and reuses its id as the parent key of the child rows: app and device info,
 * zone info, trigger events, and under each trigger event its locations and one application state
 * row. Deletes go the other way: a query loads the parent with its relations, and private helpers
 * remove each collected child row explicitly. clearAll uses the same helpers to drop anything with
 * events older than seven days.
 */
package au.com.melmeren.point.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import au.com.melmeren.point.data.dbmodel.AppInfoEntity
import au.com.melmeren.point.data.dbmodel.AppStateEntity
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity
import au.com.melmeren.point.data.dbmodel.BeaconDetectedWithRelationships
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity
import au.com.melmeren.point.data.dbmodel.BeaconLostWithRelationships
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity
import au.com.melmeren.point.data.dbmodel.FenceEnteredWithRelationships
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity
import au.com.melmeren.point.data.dbmodel.FenceExitedWithRelationships
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity
import au.com.melmeren.point.data.dbmodel.LifecycleEventWithRelationships
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationWithRelationships
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity
import au.com.melmeren.point.data.dbmodel.NotificationWithRelationships
import au.com.melmeren.point.data.dbmodel.PendingBeaconEntity
import au.com.melmeren.point.data.dbmodel.PendingBeaconWithRelationships
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity
import au.com.melmeren.point.data.dbmodel.PendingFenceWithRelationships
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity
import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEventNotification
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit.DAYS
import java.util.UUID

/**
 * Dao for trigger and lifecycle notifications, pending events and their related entities.
 *
 */
@Dao
internal abstract class EventDao : NotificationDao {

    /**
     * Zone info rows carry the id of their parent: the generated notification id for a trigger
     * notification, or the pending event's own eventId for a pending fence or beacon.
     */
    @Insert
    abstract suspend fun insertZoneInfo(zoneInfo: ZoneInfoEntity)

    /**
     * Returns the generated row id, which saveEventNotification uses as the parent key for all
     * child rows of the notification.
     */
    @Insert
    abstract suspend fun insertTriggerNotification(notification: NotificationEventEntity): Long

    /**
     * Its returned row id plays the same parent-key role for lifecycle notifications, whose
     * children never include zone info.
     */
    @Insert
    abstract suspend fun insertLifecycleNotification(notification: LifecycleNotificationEventEntity): Long

    @Insert
    abstract suspend fun insertAppInfo(appInfo: AppInfoEntity)

    @Insert
    abstract suspend fun insertDeviceInfo(deviceInfo: DeviceInfoEntity)

    @Insert
    abstract suspend fun insertSdkEvent(lifecycleEvent: LifecycleEventEntity): Long

    /**
     * The returned row id is not used by saveTriggerEvent, which keys locations and app state on
     * the entity's own triggerId instead.
     */
    @Insert
    abstract suspend fun insertFenceEntered(fenceEntered: FenceEnteredEntity): Long

    @Insert
    abstract suspend fun insertFenceExited(fenceExited: FenceExitedEntity): Long

    @Insert
    abstract suspend fun insertBeaconDetected(beaconDetected: BeaconDetectedEntity): Long

    @Insert
    abstract suspend fun insertBeaconLost(beaconLost: BeaconLostEntity): Long

    /**
     * savePendingEvent ignores this return value and takes the key from the entity's eventId.
     */
    @Insert
    abstract suspend fun insertPendingBeacon(pendingEvent: PendingBeaconEntity): Long

    @Insert
    abstract suspend fun insertPendingFence(pendingEvent: PendingFenceEntity): Long

    @Insert
    abstract suspend fun insertLocationDetails(location: LocationDetailsEntity)

    /**
     * Keyed by the triggerId of the event it describes; saveTriggerEvent writes one such row per
     * persisted trigger event.
     */
    @Insert
    abstract fun insertApplicationState(appState: AppStateEntity)

    @Update
    abstract suspend fun updateTriggerNotification(notification: NotificationEventEntity)

    @Update
    abstract suspend fun updateLifecycleNotification(notification: LifecycleNotificationEventEntity)

    /**
     * Removes only the notification row; its children are removed by
     * deleteNotificationWithRelationships.
     */
    @Delete
    abstract suspend fun deleteTriggerNotification(notification: NotificationEventEntity)

    @Delete
    abstract suspend fun deleteLifecycleNotification(notification: LifecycleNotificationEventEntity)

    @Delete
    abstract suspend fun deleteAppInfo(appInfo: AppInfoEntity)

    @Delete
    abstract suspend fun deleteDeviceInfo(deviceInfo: DeviceInfoEntity)

    @Delete
    abstract suspend fun deleteZoneInfo(zoneInfo: ZoneInfoEntity)

    @Delete
    abstract suspend fun deleteSdkEvent(lifecycleEvent: LifecycleEventEntity)

    /**
     * List variants let one call remove every event of one kind gathered from a loaded
     * relationship; an empty list removes no rows.
     */
    @Delete
    abstract suspend fun deleteFenceEnteredEntities(fenceEntered: List<FenceEnteredEntity>)

    @Delete
    abstract suspend fun deleteFenceExitedEntities(fenceExited: List<FenceExitedEntity>)

    @Delete
    abstract suspend fun deleteBeaconEntities(beaconDetected: List<BeaconDetectedEntity>)

    @Delete
    abstract suspend fun deleteBeaconLostEntities(beaconLost: List<BeaconLostEntity>)

    @Delete
    abstract suspend fun deletePendingFence(fence: PendingFenceEntity)

    @Delete
    abstract suspend fun deletePendingBeacon(beacon: PendingBeaconEntity)

    @Delete
    abstract suspend fun deleteLocationDetails(locations: List<LocationDetailsEntity>)

    @Delete
    abstract suspend fun deleteApplicationState(appState: AppStateEntity)

    /**
     * Used for the merged app-state list of a trigger notification; the single-row variant serves
     * the lifecycle and pending paths.
     */
    @Delete
    abstract suspend fun deleteApplicationStates(appStates: List<AppStateEntity>)

    /**
     * Runs as one transaction so a pending event is not left stored without its zone info and
     * trigger events; an exception from saveTriggerEvent rolls back the whole save.
     */
    @Transaction
    override suspend fun savePendingEvent(event: PendingEvent) {
        when (event) {
            is PendingEvent.PendingFenceEvent -> {
                val pending = PendingFenceEntity(event)
                // The key is the entity's own eventId, passed to saveTriggerEvent where a
                // notification id would normally go; clearAll relies on this by looking up pending
                // fences and beacons with the correspondingNotificationId of old trigger events.
                val eventId = pending.eventId
                insertPendingFence(pending)
                insertZoneInfo(ZoneInfoEntity(eventId, event.zoneInfo))
                // Each stored entry becomes a FenceEntered row with its locations and app state;
                // an empty list stores no entry rows.
                event.fenceEntryEvents.forEach { saveTriggerEvent(eventId, it) }
            }
            is PendingEvent.PendingBeaconEvent -> {
                val pending = PendingBeaconEntity(event)
                insertPendingBeacon(pending)
                val eventId = pending.eventId
                insertZoneInfo(ZoneInfoEntity(eventId, event.zoneInfo))
                // A pending beacon holds exactly one detected event, matching the single-element
                // delete in deletePendingBeaconWithRelationships.
                saveTriggerEvent(eventId, event.beaconDetected)
            }
        }
    }

    /**
     * Pending rows are found by triggerChainId, converted to String because those queries take a
     * String; when no row matches, nothing is deleted.
     */
    override suspend fun deletePendingEvent(event: PendingEvent) {
        when (event) {
            is PendingEvent.PendingFenceEvent -> {
                val triggerChainId = event.triggerChainId.toString()
                findPendingFenceByTriggerChainId(triggerChainId)
                    ?.let { deletePendingFenceWithRelationships(it) }
            }
            is PendingEvent.PendingBeaconEvent -> {
                val triggerChainId = event.triggerChainId.toString()
                findPendingBeaconByTriggerChainId(triggerChainId)
                    ?.let { deletePendingBeaconWithRelationships(it) }
            }
        }
    }

    /**
     * Only the notification row is rewritten; its app, device and zone info and trigger events
     * keep their stored values. A notification with no stored row, or of another EventNotification
     * type, is ignored.
     */
    override suspend fun updateEventNotification(notification: EventNotification) {
        if (notification is TriggerEventNotification) {
            findNotificationByTriggerChainId(
                notification.triggerChainId,
                notification.notificationType
            )
                ?.let {
                    // Copying the stored id makes @Update target the existing row; without it the
                    // freshly built entity would match nothing.
                    updateTriggerNotification(
                        NotificationEventEntity(notification).apply { this.id = it.id })
                }
        } else if (notification is LifecycleNotification) {
            // Lifecycle notifications are matched on the lifecycleId column using the model's
            // notificationId.
            findLifecycleNotificationById(notification.notificationId)?.let {
                updateLifecycleNotification(LifecycleNotificationEventEntity(notification).apply {
                    this.id = it.id
                })
            }
        }
    }

    /**
     * The row is loaded with its relations first because the delete helpers need the child rows to
     * remove them; unmatched or other-typed notifications are left alone.
     */
    override suspend fun deleteEventNotification(notification: EventNotification) {
        if (notification is TriggerEventNotification) {
            findNotificationWithDetails(
                notification.triggerChainId,
                notification.notificationType
            )?.let { deleteNotificationWithRelationships(it) }
        } else if (notification is LifecycleNotification) {
            findLifecycleNotificationWithDetails(notification.notificationId)
                ?.let { deleteLifecycleNotificationWithRelationships(it) }
        }
    }

    /**
     * One transaction keeps the notification and its children together; the
     * IllegalArgumentException for unsupported types is thrown before any row is written.
     */
    @Transaction
    override suspend fun saveEventNotification(notification: EventNotification) {
        // For example, if the insert returns 42, app info, device info, zone info and every
        // trigger event below are written with 42 as their parent id.
        val insertedId = when (notification) {
            is TriggerEventNotification -> {
                insertTriggerNotification(NotificationEventEntity(notification))
            }
            is LifecycleNotification -> {
                insertLifecycleNotification(LifecycleNotificationEventEntity(notification))
            }
            else -> {
                throw IllegalArgumentException("${notification.notificationType} cannot be persisted.")
            }
        }
        insertAppInfo(AppInfoEntity(insertedId, notification.appInfo))
        insertDeviceInfo(DeviceInfoEntity(insertedId, notification.deviceInfo))
        // Only trigger notifications carry zone info, which is why the lifecycle delete helper
        // removes no zone row.
        if (notification is TriggerEventNotification) {
            val zoneInfo = ZoneInfoEntity(insertedId, notification.zoneInfo)
            insertZoneInfo(zoneInfo)
        }
        // A trigger event type that saveTriggerEvent does not persist throws here and rolls back
        // the notification already inserted.
        notification.triggerEvents.forEach {
            saveTriggerEvent(insertedId, it)
        }
    }

    override suspend fun getTriggerEventNotifications(): List<TriggerEventNotification> {
        return findAllNotifications().map { it.toTriggerEventNotification() }
    }

    @Query("SELECT * FROM notification_event_entity")
    @Transaction
    abstract suspend fun findAllNotifications(): List<NotificationWithRelationships>

    /**
     * Looks up by the notificationId column; clearAll passes the correspondingNotificationId
     * stored on old trigger events.
     */
    @Query("SELECT * FROM notification_event_entity WHERE notificationId = :correspondingNotificationId")
    @Transaction
    abstract suspend fun findNotificationById(correspondingNotificationId: Long):
            NotificationWithRelationships?

    @Query("SELECT * FROM notification_event_entity WHERE triggerChainId = :triggerChainId AND notificationType = :type")
    @Transaction
    abstract suspend fun findNotificationWithDetails(
        triggerChainId: UUID,
        type: NotificationType
    ): NotificationWithRelationships?

    @Query("SELECT * FROM notification_event_entity WHERE triggerChainId = :triggerChainId AND notificationType = :type")
    abstract suspend fun findNotificationByTriggerChainId(
        triggerChainId: UUID,
        type: NotificationType
    ): NotificationEventEntity?

    override suspend fun getLifecycleNotifications(): List<LifecycleNotification> {
        // Each row is returned with its app, device and lifecycle event relations before being
        // mapped to the model.
        return findAllLifecycleNotifications().map { it.toLifecycleNotification() }
    }

    @Query("SELECT * FROM lifecycle_notification_event_entity")
    @Transaction
    abstract suspend fun findAllLifecycleNotifications():
            List<LifecycleNotificationWithRelationships>

    /**
     * Used only by clearAll, with the correspondingNotificationId of an old lifecycle event.
     */
    @Query("SELECT * FROM lifecycle_notification_event_entity WHERE notificationId = :correspondingNotificationId")
    @Transaction
    abstract suspend fun findLifecycleNotificationByNotificationId(correspondingNotificationId: Long):
            LifecycleNotificationWithRelationships?

    @Query("SELECT * FROM lifecycle_notification_event_entity WHERE lifecycleId = :lifecycleId")
    @Transaction
    abstract suspend fun findLifecycleNotificationWithDetails(lifecycleId: UUID):
            LifecycleNotificationWithRelationships?

    @Query("SELECT * FROM lifecycle_notification_event_entity WHERE lifecycleId = :lifecycleId")
    abstract suspend fun findLifecycleNotificationById(lifecycleId: UUID):
            LifecycleNotificationEventEntity?

    override suspend fun getPendingBeaconEvents(): List<PendingEvent.PendingBeaconEvent> {
        // Destructuring follows the component order of PendingBeaconWithRelationships: pending
        // row, zone info, then the detected beacon with its relations.
        return findAllPendingBeacons().map { (pending, zoneInfo, beacon) ->
            PendingEvent.PendingBeaconEvent(
                zoneInfo.toNotificationZoneInfo(),
                pending.triggerChainId,
                pending.spatialObject,
                beacon.toBeaconDetectedEvent()
            )
        }
    }

    @Query("SELECT * FROM pending_beacon")
    @Transaction
    abstract suspend fun findAllPendingBeacons(): List<PendingBeaconWithRelationships>

    /**
     * Same rebuild as for beacons, except each pending fence carries a list of entry events
     * instead of one.
     */
    override suspend fun getPendingFenceEvents(): List<PendingEvent.PendingFenceEvent> {
        return findAllPendingFences().map { (pending, zoneInfo, entryEvents) ->
            PendingEvent.PendingFenceEvent(
                zoneInfo.toNotificationZoneInfo(),
                pending.triggerChainId,
                pending.spatialObject,
                entryEvents.map { event -> event.toFenceEnteredEvent() }
            )
        }
    }

    @Query("SELECT * FROM pending_fence")
    @Transaction
    abstract suspend fun findAllPendingFences(): List<PendingFenceWithRelationships>

    /**
     * Only removes data whose events are older than seven days; each of the five queries takes its
     * own cutoff from Instant.now(). Ids are deduplicated so a parent with several old events is
     * looked up and deleted once: three old fence-entered rows all pointing to id 5 give one
     * lookup of notification 5 and one of pending fence 5.
     */
    override suspend fun clearAll() {
        // delete all entries older than seven days
        findFenceEnteredBefore(Instant.now().minus(7, DAYS))
            .map { it.fenceEnteredEntity.correspondingNotificationId }
            .distinct().forEach { id ->
                findNotificationById(id)?.let { deleteNotificationWithRelationships(it) }
                // The same id is also tried as a pending fence eventId, since savePendingEvent
                // stores that eventId where a notification id would go.
                findPendingFenceByEventId(id)?.let { deletePendingFenceWithRelationships(it) }
            }
        // Exit events are never saved under a pending fence, so only notifications are checked.
        findFenceExitedBefore(Instant.now().minus(7, DAYS))
            .map { it.fenceExitedEntity.correspondingNotificationId }
            .distinct().forEach { id ->
                findNotificationById(id)?.let { deleteNotificationWithRelationships(it) }
            }
        // Detected beacons can belong to a notification or to a pending beacon, so both are
        // checked with the same id below.
        findBeaconDetectedBefore(Instant.now().minus(7, DAYS))
            .map { it.beaconDetectedEntity.correspondingNotificationId }
            .distinct().forEach { id ->
                findNotificationById(id)?.let { deleteNotificationWithRelationships(it) }
                findPendingBeaconByEventId(id)?.let { deletePendingBeaconWithRelationships(it) }
            }
        // Lost beacons are never saved under a pending event, so only notifications are checked.
        findBeaconLostBefore(Instant.now().minus(7, DAYS))
            .map { it.beaconLostEntity.correspondingNotificationId }
            .distinct().forEach { id ->
                findNotificationById(id)?.let { deleteNotificationWithRelationships(it) }
            }
        // Lifecycle events point at lifecycle notifications, which are found by their
        // notificationId column.
        findLifecycleEventsBefore(Instant.now().minus(7, DAYS))
            .map { it.eventEntity.correspondingNotificationId }
            .distinct().forEach { id ->
                findLifecycleNotificationByNotificationId(id)?.let {
                    deleteLifecycleNotificationWithRelationships(
                        it
                    )
                }
            }
    }

    /**
     * Writes one trigger event row under notificationId, then its locations and an application
     * state row keyed by the entity's triggerId. Fence and beacon events keep their locations; the
     * four lifecycle event types store none. Any other type throws IllegalArgumentException before
     * a row is written for it, and inside the callers' transactions this undoes rows already saved
     * for the parent.
     */
    protected suspend fun saveTriggerEvent(notificationId: Long, event: TriggerEvent) {

        val triggerId = when (event) {
            is TriggerEvent.FenceEnteredEvent -> {
                val fenceEntered = FenceEnteredEntity(notificationId, event)
                insertFenceEntered(fenceEntered)
                // The triggerId read from the entity, not the insert's returned row id, keys the
                // locations and app state.
                saveLocations(fenceEntered.triggerId, event.locations)
                fenceEntered.triggerId
            }
            is TriggerEvent.FenceExitedEvent -> {
                val fenceExited = FenceExitedEntity(notificationId, event)
                insertFenceExited(fenceExited)
                saveLocations(fenceExited.triggerId, event.locations)
                fenceExited.triggerId
            }
            is TriggerEvent.BeaconDetectedEvent -> {
                val beaconDetected = BeaconDetectedEntity(notificationId, event)
                insertBeaconDetected(beaconDetected)
                saveLocations(beaconDetected.triggerId, event.locations)
                beaconDetected.triggerId
            }
            is TriggerEvent.BeaconLostEvent -> {
                val beaconLost = BeaconLostEntity(notificationId, event)
                insertBeaconLost(beaconLost)
                saveLocations(beaconLost.triggerId, event.locations)
                beaconLost.triggerId
            }
            is TriggerEvent.SdkInitEvent,
            is TriggerEvent.SdkResetEvent,
            is TriggerEvent.GeoTriggerStartEvent,
            is TriggerEvent.GeoTriggerStopEvent -> {
                val lifecycleEvent = LifecycleEventEntity(notificationId, event)
                insertSdkEvent(lifecycleEvent)
                lifecycleEvent.triggerId
            }
            else ->
                throw IllegalArgumentException("No persistence required for ${event.eventType} ")
        }

        // Reached only by the handled branches, so every persisted trigger event gets exactly one
        // app state row; the delete helpers rely on that pairing.
        insertApplicationState(AppStateEntity(triggerId, event.applicationState))
    }

    /**
     * Each location becomes its own row under triggerId; an empty list writes nothing.
     */
    private suspend fun saveLocations(triggerId: Long, locations: List<LocationDetails>) {
        locations.map { LocationDetailsEntity(triggerId, it) }.forEach { insertLocationDetails(it) }
    }

    /**
     * The cutoff is exclusive: with time set to now minus seven days, an event eight days old is
     * returned and one exactly at the cutoff is not.
     */
    @Query("SELECT * FROM event_lifecycle WHERE eventTime < :time")
    @Transaction
    abstract suspend fun findLifecycleEventsBefore(time: Instant): List<LifecycleEventWithRelationships>

    @Query("SELECT * FROM event_fence_entered WHERE eventTime < :time")
    @Transaction
    abstract suspend fun findFenceEnteredBefore(time: Instant): List<FenceEnteredWithRelationships>

    @Query("SELECT * FROM event_fence_exited WHERE eventTime < :time")
    @Transaction
    abstract fun findFenceExitedBefore(time: Instant): List<FenceExitedWithRelationships>

    @Query("SELECT * FROM event_beacon_detected WHERE eventTime < :time")
    @Transaction
    abstract suspend fun findBeaconDetectedBefore(time: Instant): List<BeaconDetectedWithRelationships>

    @Query("SELECT * FROM event_beacon_lost WHERE eventTime < :time")
    @Transaction
    abstract suspend fun findBeaconLostBefore(time: Instant): List<BeaconLostWithRelationships>

    /**
     * Matches pending fences by eventId, the value saved in place of a notification id on their
     * entry events.
     */
    @Query("SELECT * FROM pending_fence WHERE eventId = :eventId")
    @Transaction
    abstract suspend fun findPendingFenceByEventId(eventId: Long):
            PendingFenceWithRelationships?

    @Query("SELECT * FROM pending_fence WHERE triggerChainId = :triggerChainId")
    @Transaction
    abstract suspend fun findPendingFenceByTriggerChainId(triggerChainId: String):
            PendingFenceWithRelationships?

    @Query("SELECT * FROM pending_beacon WHERE eventId = :eventId")
    @Transaction
    abstract suspend fun findPendingBeaconByEventId(eventId: Long):
            PendingBeaconWithRelationships?

    @Query("SELECT * FROM pending_beacon WHERE triggerChainId = :triggerChainId")
    @Transaction
    abstract suspend fun findPendingBeaconByTriggerChainId(triggerChainId: String):
            PendingBeaconWithRelationships?

    private suspend fun deleteLifecycleNotificationWithRelationships(notification: LifecycleNotificationWithRelationships) {
        // A lifecycle notification has one lifecycle event and no zone info or locations,
        // mirroring what saveEventNotification and saveTriggerEvent write for it.
        deleteLifecycleNotification(notification.notificationEventEntity)
        deleteAppInfo(notification.appInfo)
        deleteDeviceInfo(notification.deviceInfo)
        deleteSdkEvent(notification.lifecycleEvent.eventEntity)
        deleteApplicationState(notification.lifecycleEvent.appStateEntity)
    }

    private suspend fun deleteNotificationWithRelationships(notification: NotificationWithRelationships) {
        // All child lists are collected from the loaded relationship before any delete runs.
        val detectedEntities =
            notification.beaconDetectedEvents.map { it.beaconDetectedEntity }
        val lostEntities =
            notification.beaconLostEvents.map { it.beaconLostEntity }
        val entered =
            notification.fenceEnteredEvents.map { it.fenceEnteredEntity }
        val exited =
            notification.fenceExitedEvents.map { it.fenceExitedEntity }
        // App states of all four event kinds are merged into one list; for example, 2 detected
        // events and 1 exited event give 3 rows removed in a single call.
        val appStates =
            notification.beaconDetectedEvents.map { it.appStateEntity } +
                    notification.beaconLostEvents.map { it.appStateEntity } +
                    notification.fenceEnteredEvents.map { it.appStateEntity } +
                    notification.fenceExitedEvents.map { it.appStateEntity }
        val locations =
            notification.beaconDetectedEvents.flatMap { it.locations } +
                    notification.beaconLostEvents.flatMap { it.locations } +
                    notification.fenceEnteredEvents.flatMap { it.locations } +
                    notification.fenceExitedEvents.flatMap { it.locations }

        deleteTriggerNotification(notification.notificationEventEntity)
        deleteAppInfo(notification.appInfo)
        deleteDeviceInfo(notification.deviceInfo)
        deleteZoneInfo(notification.zoneInfo)
        deleteBeaconEntities(detectedEntities)
        deleteBeaconLostEntities(lostEntities)
        deleteFenceEnteredEntities(entered)
        deleteFenceExitedEntities(exited)
        deleteApplicationStates(appStates)
        deleteLocationDetails(locations)
    }

    private suspend fun deletePendingFenceWithRelationships(
        pendingFenceWithRelationships: PendingFenceWithRelationships
    ) {
        // Entry events, their locations and their app states are removed along with the pending
        // row and its zone info.
        val entryEvents = pendingFenceWithRelationships.fenceEntryEvents
        val entryEntities = entryEvents.map { it.fenceEnteredEntity }
        val entryLocations = entryEvents.flatMap { it.locations }

        deletePendingFence(pendingFenceWithRelationships.pendingFenceEntity)
        deleteZoneInfo(pendingFenceWithRelationships.zoneInfo)
        deleteFenceEnteredEntities(entryEntities)
        deleteLocationDetails(entryLocations)
        // App states are deleted one call each here, while the notification path batches them into
        // one list.
        entryEvents.forEach { deleteApplicationState(it.appStateEntity) }
    }

    private suspend fun deletePendingBeaconWithRelationships(pendingBeaconWithRelationships: PendingBeaconWithRelationships) {
        // The single detected event is wrapped in a list so the list-based beacon delete can be
        // reused.
        val detectedList =
            listOf(pendingBeaconWithRelationships.beaconDetectedWithRelationships.beaconDetectedEntity)
        val entryLocations =
            pendingBeaconWithRelationships.beaconDetectedWithRelationships.locations

        deletePendingBeacon(pendingBeaconWithRelationships.pendingBeaconEntity)
        deleteZoneInfo(pendingBeaconWithRelationships.zoneInfo)
        deleteBeaconEntities(detectedList)
        deleteLocationDetails(entryLocations)
        deleteApplicationState(pendingBeaconWithRelationships.beaconDetectedWithRelationships.appStateEntity)
    }
}
