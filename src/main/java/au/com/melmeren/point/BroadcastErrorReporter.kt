package au.com.melmeren.point

import android.content.Context
import au.com.melmeren.point.net.engine.BDError

/**
 * A reporter that broadcasts [BDError] objects locally.
 */
class BroadcastErrorReporter(private val context: Context) : ServiceErrorReporter {
    /**
     * Goes through the local broadcast channel, so only receivers inside this app get the error.
     */
    override fun reportServiceError(error: BDError) {
        broadcastServiceError(error, context)
    }
}
