/*
 * Handles location-update broadcasts. For the process-updates action it first resumes the session
 * if none is running and marks the service enabled. It then passes any extracted location result
 * to LocationProcessor.
 */
package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult

class LocationUpdatesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PROCESS_UPDATES) {
            return
        }
        if (!SessionManager.running) {
            with(SessionManager.getInstance(context.applicationContext)) {
                resumeSession()
                SessionManager.serviceEnabled = true
            }

        }
        // extractResult yields null for intents that carry no location result, and those intents
        // are skipped.
        LocationResult.extractResult(intent)?.let { locationResult ->
            LocationProcessor.getInstance(context.applicationContext).processResult(locationResult)
        }
    }

    companion object {
        const val ACTION_PROCESS_UPDATES = "au.com.melmeren.point.net.engine.PROCESS_UPDATES"
    }
}
