/*
 * Converts AppState to and from a JSON object with Moshi. The constructor gets one adapter per
 * property from the given Moshi, and both directions go through them. fromJson accepts keys in any
 * order, collects them into nullable locals and builds the AppState only after the object is
 * closed, throwing when a required key is missing or null. toJson always writes all five keys in a
 * fixed order. lastRuleUpdate is the only property that may be null or absent.
 */
package au.com.melmeren.point.net.engine

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import org.threeten.bp.Instant

internal class AppStateJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AppState>() {
    /**
     * The order of these names must match the when branches in fromJson, because selectName
     * returns the index of the name, so "viewState" gives 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("locationPermission",
        "batteryLevel", "lastRuleUpdate", "viewState", "foregroundServiceEnabled")

    private val locationPermissionAdapter: JsonAdapter<LocationPermission> =
        moshi.adapter(LocationPermission::class.java, emptySet(), "locationPermission")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "batteryLevel")

    /**
     * Typed as nullable so a JSON null for lastRuleUpdate is read as null instead of failing.
     */
    private val nullableInstantAdapter: JsonAdapter<Instant?> =
        moshi.adapter(Instant::class.java, emptySet(), "lastRuleUpdate")

    private val viewStateAdapter: JsonAdapter<ViewState> =
        moshi.adapter(ViewState::class.java, emptySet(), "viewState")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "foregroundServiceEnabled")

    override fun fromJson(reader: JsonReader): AppState {
        // Null here means the key has not been seen yet, which is checked after the loop.
        var locationPermission: LocationPermission? = null
        var batteryLevel: Int? = null
        var lastRuleUpdate: Instant? = null
        var viewState: ViewState? = null
        var foregroundServiceEnabled: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                0 -> locationPermission =
                    locationPermissionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("locationPermission", "locationPermission", reader)
                1 -> batteryLevel =
                    intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("batteryLevel", "batteryLevel", reader)
                // There is no null check here, so an explicit null and a missing key both leave
                // lastRuleUpdate null.
                2 -> lastRuleUpdate =
                    nullableInstantAdapter.fromJson(reader)
                3 -> viewState =
                    viewStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("viewState", "viewState", reader)
                4 -> foregroundServiceEnabled =
                    booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("foregroundServiceEnabled", "foregroundServiceEnabled", reader)
                -1 -> {
                    // Skipping both the name and the value of an unknown key keeps the reader
                    // positioned at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A required key that never appeared fails here, so {"batteryLevel":50} throws at the
        // locationPermission check.
        return AppState(
            locationPermission = locationPermission ?: throw Util.missingProperty("locationPermission", "locationPermission", reader),
            batteryLevel = batteryLevel ?: throw Util.missingProperty("batteryLevel", "batteryLevel", reader),
            lastRuleUpdate = lastRuleUpdate,
            viewState = viewState ?: throw Util.missingProperty("viewState", "viewState", reader),
            foregroundServiceEnabled = foregroundServiceEnabled ?: throw Util.missingProperty("foregroundServiceEnabled", "foregroundServiceEnabled", reader)
        )
    }

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("AppState").append(')') }

    override fun toJson(writer: JsonWriter, value: AppState?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("locationPermission")
        locationPermissionAdapter.toJson(writer, value.locationPermission)
        writer.name("batteryLevel")
        intAdapter.toJson(writer, value.batteryLevel)
        writer.name("lastRuleUpdate")
        // A null lastRuleUpdate is written as a JSON null, so the key is still present in the
        // output.
        nullableInstantAdapter.toJson(writer, value.lastRuleUpdate)
        writer.name("viewState")
        viewStateAdapter.toJson(writer, value.viewState)
        writer.name("foregroundServiceEnabled")
        booleanAdapter.toJson(writer, value.foregroundServiceEnabled)
        writer.endObject()
    }
}
