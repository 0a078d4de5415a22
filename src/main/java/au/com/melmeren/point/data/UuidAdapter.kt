/*
 * Moshi adapter that writes a UUID as hyphenated text. Reading throws IllegalArgumentException
 * when the text is malformed.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.UUID

@Suppress("UNUSED")
internal object UuidAdapter {
    @ToJson
    fun toJson(uuid: UUID): String = uuid.toString()

    @FromJson
    fun fromJson(value: String): UUID = UUID.fromString(value)

}
