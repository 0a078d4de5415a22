/*
 * Moshi adapter that writes an Instant as ISO-8601 text and reads back any zoned date-time text,
 * offset included, as an Instant.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import org.threeten.bp.Instant
import org.threeten.bp.ZonedDateTime

@Suppress("UNUSED")
internal object InstantAdapter {
    @ToJson
    fun toJson(instant: Instant): String = instant.toString()

    @FromJson
    fun fromJson(value: String): Instant = ZonedDateTime.parse(value).toInstant()
}
