/*
 * Foreground service for a tracking session. It expects the notification in the "Notification"
 * extra of its start intent and shows it with the id held by ServiceManager2. Without that extra
 * it broadcasts an error and stops itself. It does not support binding.
 */
package au.com.melmeren.point.net.engine

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import au.com.melmeren.point.BDTempoError
import au.com.melmeren.point.broadcastServiceError

class TempoTrackingService : Service() {
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        BlueDotLogger.log("TempoTrackingService: onStart ", this, true, true)

        val notification = intent.getParcelableExtra<Notification>(
            "Notification"
        )
        if (notification == null) {
            broadcastServiceError(BDTempoError("No notification for Tempo service"), this)
            this.stopSelf()
            return START_NOT_STICKY
        }

        val serviceManager = ServiceManager2.getInstance(this)
        // The id comes from ServiceManager2, so foregroundNotificationId reports the id of
        // the notification shown here.
        startForeground(serviceManager.tempoNotificationId, notification)

        // Combining 2, 3 and 1 bitwise gives 3, the value of START_REDELIVER_INTENT. So if the
        // process is killed, the service is restarted with its last intent.
        return START_NOT_STICKY or START_REDELIVER_INTENT or START_FLAG_REDELIVERY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        BlueDotLogger.log("TempoTrackingService: onTaskRemoved ", this, true, true)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
