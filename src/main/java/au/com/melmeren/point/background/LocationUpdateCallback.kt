/*
 * LocationUpdater calls onLocation once per location from a coroutine, until stopped.
 */
package au.com.melmeren.point.background

import android.location.Location

internal interface LocationUpdateCallback {
    fun onLocation(location: Location)
}
