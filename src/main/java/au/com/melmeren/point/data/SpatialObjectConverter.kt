/*
 * Room converters that store Fence and Beacon objects as Moshi JSON text. Either one can be
 * written and read back through the common ISpatialObject type, or through its own typed methods.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.model.geo.ISpatialObject
import com.squareup.moshi.JsonAdapter

internal class SpatialObjectConverter {
    private val fenceAdapter: JsonAdapter<Fence> = MoshiProvider.moshi.adapter(Fence::class.java)
    private val beaconAdapter: JsonAdapter<Beacon> = MoshiProvider.moshi.adapter(Beacon::class.java)

    @TypeConverter
    fun spatialObjectToString(iSpatialObject: ISpatialObject): String {
        return if (iSpatialObject is Fence) {
            fenceToString(iSpatialObject)
        } else if (iSpatialObject is Beacon) {
            beaconToString(iSpatialObject)
        } else {
            throw IllegalArgumentException("iSpatialObject must either Fence or Beacon, is $iSpatialObject")
        }
    }

    /**
     * The parser is chosen by a plain substring test. Any stored text containing "macAddress"
     * anywhere is read as a Beacon, and all other text is read as a Fence.
     */
    @TypeConverter
    fun parseSpatialObject(value: String): ISpatialObject? =
        if (value.contains("macAddress")) parseBeacon(value) else parseFence(value)

    /**
     * These typed converters let Room also store columns declared as Fence or Beacon directly.
     */
    @TypeConverter
    fun fenceToString(fence: Fence): String = fenceAdapter.toJson(fence)

    @TypeConverter
    fun beaconToString(beacon: Beacon): String = beaconAdapter.toJson(beacon)

    @TypeConverter
    fun parseFence(value: String): Fence? = fenceAdapter.fromJson(value)

    @TypeConverter
    fun parseBeacon(value: String): Beacon? = beaconAdapter.fromJson(value)
}
