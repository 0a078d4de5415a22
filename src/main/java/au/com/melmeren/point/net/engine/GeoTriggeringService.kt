package au.com.melmeren.point.net.engine

import android.app.Notification
import android.content.Context

/**
 * Starts geotriggering through a builder, like [TempoService]. With a notification it runs as a
 * foreground service, otherwise (API 26 and above) as periodic work.
 */
class GeoTriggeringService private constructor(builder: GeoTriggeringBuilder) {

    private val notification: Notification? = builder.notification
    private val notificationId: Int? = builder.notificationId

    private fun start(context: Context, listener: GeoTriggeringStatusListener) {
        ServiceManager2.getInstance(context)
            .startGeoTriggering(notificationId ?: 10001, notification, true, listener)
    }

    class GeoTriggeringBuilder {
        var notification: Notification? = null
            private set
        var notificationId: Int? = null
            private set

        fun notification(notification: Notification): GeoTriggeringBuilder {
            this.notification = notification
            return this
        }

        fun notificationId(id: Int): GeoTriggeringBuilder {
            this.notificationId = id
            return this
        }

        fun start(context: Context, listener: GeoTriggeringStatusListener) {
            GeoTriggeringService(this).start(context, listener)
        }
    }

    companion object {
        @JvmStatic
        fun builder(): GeoTriggeringBuilder = GeoTriggeringBuilder()

        /**
         * True from the start of a session until its end has been reported.
         */
        @JvmStatic
        fun isRunning(): Boolean = SessionManager.running
    }
}
