/*
 * Adapts EngineLogger to BlueDotLogger by forwarding every message together with the held Context.
 */
package au.com.melmeren.point.net.engine

import android.content.Context

class ContextLogger(private val context: Context): EngineLogger {
    override fun log(message: String, reportRemotely: Boolean, printToConsole: Boolean) {
        BlueDotLogger.log(message,context,reportRemotely,printToConsole)
    }
}
