/*
 * Converts a TempoConfig to and from a JSON object with two integer fields, "tempoTimeoutPeriod"
 * and "tempoUpdateInterval". fromJson reads the fields in any order and skips unknown names. It
 * records in a bit mask which fields were present, then builds the object through a constructor
 * that takes both ints, the mask and a marker, so absent fields get the class's defaults. That
 * constructor is looked up by reflection on first use and cached. toJson always writes both fields
 * and rejects a null value.
 */
package au.com.melmeren.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JsonAdapter for [TempoConfig] using Moshi
 */
class TempoConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TempoConfig>() {
    /**
     * The position of each name here is what selectName returns, and the branches in fromJson
     * depend on it, so the order must match.
     */
    private val options = JsonReader.Options.of("tempoTimeoutPeriod", "tempoUpdateInterval")
    /**
     * One Int adapter serves both properties; a JSON null for either field makes fromJson throw
     * instead of storing null.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "tempoTimeoutPeriod")

    /**
     * Volatile so a constructor cached by one thread is seen by the others; two threads racing
     * only repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<TempoConfig>? = null

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("TempoConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): TempoConfig {
        reader.beginObject()
        // These zeros are only placeholders for missing fields; the constructor ignores them while
        // the matching mask bit stays set.
        var tempoTimeoutPeriod: Int? = 0
        var tempoUpdateInterval: Int? = 0
        // One bit per property; a cleared bit means the value was read from JSON
        var mask0: Int = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    tempoTimeoutPeriod = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull(
                            "tempoTimeoutPeriod", "tempoTimeoutPeriod", reader
                        )
                    // Clears bit 0. For example, with both fields present the mask goes from -1 to
                    // -2 to -4; with only tempoUpdateInterval present it ends at -3.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    tempoUpdateInterval = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull(
                            "tempoUpdateInterval", "tempoUpdateInterval", reader
                        )
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // Use the synthetic default-arguments constructor so missing properties get their defaults
        val localConstructor: Constructor<TempoConfig> = this.constructorRef
            ?: TempoConfig::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The last argument fills the marker parameter with null; the mask tells the constructor
        // which parameters to replace with defaults.
        return localConstructor.newInstance(tempoTimeoutPeriod, tempoUpdateInterval, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: TempoConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("tempoTimeoutPeriod")
        intAdapter.toJson(writer, value.tempoTimeoutPeriod)
        writer.name("tempoUpdateInterval")
        intAdapter.toJson(writer, value.tempoUpdateInterval)
        writer.endObject()
    }
}
