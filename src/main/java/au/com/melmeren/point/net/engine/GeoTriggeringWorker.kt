package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Geotriggering without a foreground service: each run resumes the session (location updates go
 * to [LocationUpdatesReceiver]); a run with "stopGeoTriggering" ends it.
 */
class GeoTriggeringWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val sessionManager = SessionManager.getInstance(applicationContext)
        if (inputData.getBoolean("stopGeoTriggering", false)) sessionManager.pauseSession()
        else sessionManager.resumeSession()
        return Result.success()
    }
}
