/*
 * Moshi adapter that writes a URL as text. Reading throws MalformedURLException for text without a
 * recognised protocol.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.net.URL

@Suppress("UNUSED")
internal object UrlAdapter {
    @ToJson
    fun toJson(url: URL): String = url.toString()

    @FromJson
    fun fromJson(stringUrl: String): URL = URL(stringUrl)
}
