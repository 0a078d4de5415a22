package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Enabled only while geotriggering runs in background mode: after a reboot it resumes the
 * session.
 */
class BluedotBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            SessionManager.getInstance(context.applicationContext).resumeSession()
        }
    }
}
