/*
 * Defines suspending storage operations for two groups of records. The first is event
 * notifications, read as trigger or lifecycle kinds and written through the common
 * EventNotification type. The second is pending beacon and fence events. All calls must run inside
 * a coroutine.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.model.TriggerEventNotification

/**
 * Implemented by the database's EventDao, which RainbowNotificationsDb hands out under this type
 * through getDao.
 */
internal interface NotificationDao {

    // region EventNotification

    suspend fun getTriggerEventNotifications(): List<TriggerEventNotification>

    suspend fun getLifecycleNotifications(): List<LifecycleNotification>

    suspend fun saveEventNotification(eventNotification: EventNotification)

    suspend fun updateEventNotification(eventNotification: EventNotification)

    suspend fun deleteEventNotification(eventNotification: EventNotification)

    suspend fun clearAll()

    // endregion

    // region Pending Events

    suspend fun getPendingBeaconEvents(): List<PendingEvent.PendingBeaconEvent>

    suspend fun getPendingFenceEvents(): List<PendingEvent.PendingFenceEvent>

    suspend fun savePendingEvent(pendingEvent: PendingEvent)

    suspend fun deletePendingEvent(pendingEvent: PendingEvent)

    // endregion
}
