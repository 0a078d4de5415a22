package au.com.melmeren.point.net.engine

import android.content.Context
import android.util.Log

/**
 * The SDK's one logger. Lines go to logcat when printToConsole is set; lines to report remotely
 * are kept in logcat under their own tag, as there is no log endpoint.
 */
object BlueDotLogger {
    @JvmStatic
    fun log(message: String, context: Context, reportRemotely: Boolean, printToConsole: Boolean) {
        if (printToConsole) Log.d("BlueDot", message)
        if (reportRemotely) Log.v("BlueDot-" + context.packageName, message)
    }
}
