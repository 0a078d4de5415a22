/*
 * Moshi adapter that writes a StopReason as its reason text and reads text back through valueOf. A
 * value round-trips only where its reason equals text that valueOf accepts.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.model.TriggerEvent
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

@Suppress("UNUSED")
internal object StopReasonAdapter {
    @ToJson
    fun toJson(stopReason: TriggerEvent.TempoStopEvent.StopReason): String = stopReason.reason

    @FromJson
    fun fromJson(reason: String): TriggerEvent.TempoStopEvent.StopReason =
        TriggerEvent.TempoStopEvent.StopReason.valueOf(reason)
}
