/*
 * Parcelable exit record of fence, zone and dwellTime, constructible only within this module.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ZoneExitEvent internal constructor(val fenceInfo: FenceInfo, val zoneInfo: ZoneInfo, val dwellTime: Int) : Parcelable
