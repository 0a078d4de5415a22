package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver for the zone broadcasts of geotriggering: the zone list, entries and exits.
 */
abstract class GeoTriggeringEventReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_GEOTRIGGER = "io.bluedot.point.GEOTRIGGER"
    }

    abstract fun onZoneEntryEvent(entryEvent: ZoneEntryEvent, context: Context)

    abstract fun onZoneExitEvent(exitEvent: ZoneExitEvent, context: Context)

    abstract fun onZoneInfoUpdate(zones: List<ZoneInfo>, context: Context)

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_GEOTRIGGER) return

        // Each broadcast carries one of the three extras (ServiceManager2.updateZoneInfos,
        // broadcastZoneEntry, broadcastZoneExit).
        intent.getParcelableExtra<ZoneEntryEvent>("zoneEntry")?.let { onZoneEntryEvent(it, context) }
        intent.getParcelableExtra<ZoneExitEvent>("zoneExit")?.let { onZoneExitEvent(it, context) }
        (intent.extras?.get("zoneInfo") as? List<ZoneInfo>)?.let { onZoneInfoUpdate(it, context) }
    }
}
