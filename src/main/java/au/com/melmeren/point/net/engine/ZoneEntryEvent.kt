/*
 * Parcelable entry record carrying fence, zone and location details plus the isExitEnabled flag.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ZoneEntryEvent(val fenceInfo: FenceInfo, val zoneInfo: ZoneInfo, val locationInfo: LocationInfo, val isExitEnabled: Boolean) : Parcelable
