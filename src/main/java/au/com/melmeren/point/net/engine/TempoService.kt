package au.com.melmeren.point.net.engine

import android.app.Notification
import android.content.Context
import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.model.TriggerEvent

/**
 * Built only through TempoBuilder. Values are checked at start and then handed to
 * ServiceManager2.
 */
class TempoService private constructor(builder: TempoBuilder) {

    private val foregroundNotification: Notification? = builder.notification
    private val notificationId : Int? = builder.notificationId
    private val destinationId: String? = builder.destinationId

    private fun start(context: Context, tempoStatusListener: TempoServiceStatusListener) {

        // A missing notification or destination is reported to the listener, and nothing is
        // started.
        foregroundNotification ?: run {
            tempoStatusListener.onTempoResult(BDTempoError("Foreground Notification is required to start Tempo"))
            return
        }
        destinationId ?: run {
            tempoStatusListener.onTempoResult(BDTempoError("DestinationId is required to start Tempo"))
            return
        }

        with(ServiceManager2.getInstance(context)) {
            // 10001 is the notification id when the builder set none.
            startTempoWithNotification(destinationId, notificationId?: 10001, this@TempoService.foregroundNotification, tempoStatusListener)
        }
    }

    /**
     * This class is used to build TempoService.
     * It contains various builder methods which can be used to build a customised TempoService
     * @constructor Create empty Tempo builder
     */
    class TempoBuilder {

        /**
         * Private setters mean values change only through the chained methods; each call replaces
         * the earlier value.
         */
        var notification: Notification? = null
            private set
        var notificationId : Int? = null
            private set
        var destinationId: String? = null
            private set


        /**
         * Sets the destination ID for the Tempo service.
         * @param destinationId A unique ID of the Tempo destination.
         */
        fun destinationId(destinationId: String): TempoBuilder {
            this.destinationId = destinationId
            return this
        }

        /**
         * Sets the required Foreground service notification
         * @param notification Notification object to be displayed.
         */
        fun notification(notification: Notification): TempoBuilder {
            this.notification = notification
            return this
        }

        /**
         * Sets the id of the notification displayed in foreground mode.
         * @param id ID of the notification to be displayed.
         */
        fun notificationId(id: Int): TempoBuilder {
            this.notificationId = id
            return this
        }

        /**
         * Starts the tempo with purpose of defined through builder method.
         * @param context Application context.
         * @param tempoStatusListener Listener for Temp service start and stop events.
         */
        fun start(context: Context, tempoStatusListener: TempoServiceStatusListener) {
            // Every call builds a new TempoService from the builder's current values, so one
            // builder can start Tempo more than once.
            TempoService(this).start(context, tempoStatusListener)
        }
    }

    companion object {
        /**
         * Returns an instance of [TempoBuilder].
         */
        @JvmStatic
        fun builder(): TempoBuilder = TempoBuilder()

        /**
         * Stops the tracking session.
         *
         * @param context Application context.
         */
        @JvmStatic
        fun stop(context: Context) =
                ServiceManager2.getInstance(context).stopTempo(
                        TriggerEvent.TempoStopEvent.StopReason.STOPPED_BY_APP)

        /**
         * Returns the currently running Tempo service notification. Use this id to update
         * the notification, if required.
         * @param context Application context.
         * @return Notification Id
         */
        @JvmStatic
        fun foregroundNotificationId(context: Context): Int =
                ServiceManager2.getInstance(context).tempoNotificationId

        /**
         * Returns `true` when the tracking service is running, otherwise `false`.
         * @param context Application context.
         * @return `true` only when the tracking service is running, otherwise `false`.
         */
        @JvmStatic
        fun isRunning(context: Context) =
                ServiceManager2.getInstance(context).isTempoRunning
    }

}
