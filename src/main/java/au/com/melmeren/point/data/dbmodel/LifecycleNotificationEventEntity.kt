/*
 * Room row holding the scalar fields of a lifecycle notification. It is written from a
 * LifecycleNotification and read back through LifecycleNotificationWithRelationships, which joins
 * child rows on its generated notificationId column.
 */
package au.com.melmeren.point.data.dbmodel

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.NotificationType
import java.util.UUID
import org.threeten.bp.Instant

@Entity(tableName = "lifecycle_notification_event_entity")
internal data class LifecycleNotificationEventEntity(
    val notificationType: NotificationType,
    val installRef: UUID,
    val projectId: UUID,
    val retryCount: Int,
    val submissionTime: Instant,
    val lifecycleId: UUID) {
    /**
     * Left at 0 so Room assigns the key on insert; related rows reference it through
     * correspondingNotificationId.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "notificationId")
    var id: Long = 0

    /**
     * The model's notificationId is kept as lifecycleId, separate from the generated row key.
     */
    constructor(notificationEvent: LifecycleNotification) : this(
        notificationEvent.notificationType,
        notificationEvent.installRef,
        notificationEvent.projectId,
        notificationEvent.retryCount,
        notificationEvent.submissionTime,
        notificationEvent.notificationId)
}
