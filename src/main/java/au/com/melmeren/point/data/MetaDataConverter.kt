/*
 * Room converters that store a string-to-string map as a JSON object, using the shared Moshi
 * instance.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types

@Suppress("UNUSED_PARAMETER")
internal class MetaDataConverter {
    private val adapter: JsonAdapter<Map<String, String>>

    init {
        // Generic types are erased at runtime, so Map::class.java alone would not tell Moshi the
        // key and value types.
        val type = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            String::class.java
        )
        adapter = MoshiProvider.moshi.adapter(type)

    }

    @TypeConverter
    fun metaDataToString(metaData: Map<String, String>): String = adapter.toJson(metaData)

    /**
     * Returns null when the stored text is JSON null.
     */
    @TypeConverter
    fun parseMetaData(value: String): Map<String, String>? = adapter.fromJson(value)
}
