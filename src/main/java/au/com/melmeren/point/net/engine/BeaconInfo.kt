package au.com.melmeren.point.net.engine

import android.os.Parcelable
import au.com.melmeren.model.geo.Point
import kotlinx.parcelize.Parcelize

/**
 * Contains information about a beacon
 *
 * @property id the beacon's id.
 * @property name the beacon's name.
 * @property macAddress the MAC address of the beacon.
 * @property location the location of the beacon.
 * @property range the estimated range of the beacon.
 * @property txPower the measured transmitted power of the beacon
 * @property description the beacon's description
 */
@Parcelize
data class BeaconInfo internal constructor(
    val id: String?,
    val name: String?,
    val macAddress: String?,
    val location: Point?,
    val range: Int?,
    val txPower: Int?,
    @Deprecated("Unused")
    val description: String?
) : Parcelable {
    /**
     * Every field is nullable, so absent values print as the text null. String fields are quoted,
     * for example id='null'.
     */
    override fun toString(): String =
        "BeaconInfo{id='$id', name='$name', macAddress='$macAddress', location=$location, " +
            "range=$range, txPower=$txPower, description='$description'}"
}
