package au.com.melmeren.point.net.engine

import au.com.melmeren.point.data.SubmitResult
import au.com.melmeren.point.model.TriggerEvent
import java.net.HttpURLConnection

/**
 * Encapsulates the logic for determining whether a [SubmitResult] is a "not found"
 * response for a TEMPO_UPDATE notification.
 */
object TempoResultChecker {

    /**
     * Returns `true` if [result] is a [SubmitResult.HttpError] whose code is the string
     * representation of 404 and [eventType] is TEMPO_UPDATE.
     */
    fun isTempoNotFound(result: SubmitResult, eventType: TriggerEvent.Type): Boolean {
        // Any event type other than TEMPO_UPDATE returns false, whatever the result.
        if (eventType != TriggerEvent.Type.TEMPO_UPDATE) return false
        if (result !is SubmitResult.HttpError) return false
        // The code is compared as a string, so only exactly "404" matches.
        return result.code == HttpURLConnection.HTTP_NOT_FOUND.toString()
    }
}
