/*
 * Room converters that store a LocationPermission as its toString text. Reading depends on valueOf
 * accepting exactly that text, and unrecognised text is not handled here.
 */
package au.com.melmeren.point.data

import androidx.room.TypeConverter
import au.com.melmeren.point.net.engine.LocationPermission

internal class LocationPermissionConverter {

    @TypeConverter
    fun locationPermissionToString(locationPermission: LocationPermission): String =
        locationPermission.toString()

    @TypeConverter
    fun parseLocationPermission(value: String): LocationPermission =
        LocationPermission.valueOf(value)

}
