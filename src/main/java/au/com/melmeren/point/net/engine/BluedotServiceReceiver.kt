package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver that let you detect an error that could happen on the
 * service displaying the foreground notification.
 */
abstract class BluedotServiceReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_BLUEDOT_SERVICE = "io.bluedot.point.SERVICE"
        const val EXTRA_SERVICE_ERROR = "serviceError"
    }

    abstract fun onBluedotServiceError(error: BDError, context: Context)

    override fun onReceive(context: Context, intent: Intent) {

        // Broadcasts with any other action are ignored, even if the receiver is registered for
        // more.
        if (intent.action != ACTION_BLUEDOT_SERVICE) {
            return
        }

        val error = intent.getParcelableExtra<BDError?>(EXTRA_SERVICE_ERROR)

        // A broadcast without the error extra is dropped, so subclasses only ever receive a
        // non-null BDError.
        if (error != null) {
            onBluedotServiceError(error = error, context = context)
        }
    }
}
