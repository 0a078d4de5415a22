/*
 * Room row for a trigger event notification, stored under a generated id in the notificationId
 * column and linked to its trigger chain by triggerChainId.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.TriggerEventNotification
import java.util.UUID
import org.threeten.bp.Instant

@Entity(tableName = "notification_event_entity")
internal data class NotificationEventEntity(
    val triggerChainId: UUID,
    val notificationType: NotificationType,
    val installRef: UUID,
    val projectId: UUID,
    val retryCount: Int,
    val submissionTime: Instant
) {
    /**
     * A value of 0 tells Room to generate the key on insert, so rows built with the secondary
     * constructor get their id only once saved.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "notificationId")
    var id: Long = 0

    constructor(notificationEvent: TriggerEventNotification) : this(
        notificationEvent.triggerChainId,
        notificationEvent.notificationType,
        notificationEvent.installRef,
        notificationEvent.projectId,
        notificationEvent.retryCount,
        notificationEvent.submissionTime
    )
}
