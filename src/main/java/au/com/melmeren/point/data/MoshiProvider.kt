/*
 * Holds one shared Moshi instance for the converters. It handles polymorphic trigger events and
 * geometries, Instants, stop reasons, UUIDs, URLs and RFC 3339 Dates.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date

internal object MoshiProvider {

    /**
     * Moshi consults adapters in the order they are added, so every specific adapter here wins
     * over the reflective factory added last.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(PolymorphicAdapters.triggerEventFactory)
        .add(PolymorphicAdapters.geometryFactory)
        .add(InstantAdapter)
        .add(StopReasonAdapter)
        .add(UuidAdapter)
        .add(UrlAdapter)
        .add(Date::class.java, Rfc3339DateJsonAdapter())
        // The models have no generated adapters: Kotlin classes are read by reflection.
        .add(KotlinJsonAdapterFactory())
        .build()
}
