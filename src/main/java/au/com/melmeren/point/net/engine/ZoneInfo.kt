/*
 * Mutable zone model holding identity, name, check-out flag, enabled state, custom data, and sets
 * of fences and beacons. Module-internal methods add fences and beacons, toggle the enabled state
 * and replace custom data. The public fences and beacons properties return the same backing sets.
 * Equality and hashing depend only on zoneId.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
@Suppress("DEPRECATION")
class ZoneInfo(val zoneId: String?, val zoneName: String?, val isCheckOut: Boolean?, private val fenceSet: HashSet<FenceInfo> = HashSet(), private val beaconSet: HashSet<BeaconInfo> = HashSet(), private var enabled: Boolean = true, private var customData: Map<String, String>? = null, @Deprecated(message = "No longer used") val description: String? = null) : Parcelable {

    val fences: Set<FenceInfo>
        get() = fenceSet

    val beacons: Set<BeaconInfo>
        get() = beaconSet

    val isZoneEnabled: Boolean
        get() = enabled

    fun getCustomData(): Map<String, String>? {
        return customData
    }

    internal fun setCustomData(customData: Map<String, String>) {
        this.customData = customData
    }

    internal fun addBeacon(beacon: BeaconInfo) {

        // Deduplication is by id, so a later beacon with an id already in the set is dropped and
        // the first one is kept.
        if (beaconSet.none({ item -> item.id == beacon.id })) beaconSet.add(beacon)

    }

    internal fun addFence(fence: FenceInfo) {

        // Applies the same id rule as addBeacon: a fence whose id is already present is ignored.
        if (fenceSet.none({ item -> item.id == fence.id })) fenceSet.add(fence)

    }

    internal fun disableZone() {
        enabled = false
    }

    internal fun enableZone() {
        enabled = true
    }

    override fun equals(other: Any?): Boolean {
        // Zones match when their zoneId values are equal ignoring case; fences, beacons and the
        // other fields are not compared.
        return zoneId.equals((other as? ZoneInfo)?.zoneId, ignoreCase = true)
    }

    override fun hashCode(): Int {
        // Folding each character through upper case and then lower case keeps the hash in line
        // with the ignoreCase equals, so "Zone-A" and "zone-a" hash alike; a null zoneId hashes to
        // 0.
        return zoneId?.map { it.uppercaseChar().lowercaseChar() }?.joinToString("")?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "ZoneInfo{" +
                "zoneId='" + zoneId + '\''.toString() +
                ", zoneName='" + zoneName + '\''.toString() +
                ", description='" + description + '\''.toString() +
                ", customData='" + customData + '\''.toString() +
                ", fences=" + fenceSet +
                ", enabled=" + enabled +
                ", checkout=" + isCheckOut +
                ", beacons=" + beaconSet +
                '}'.toString()
    }

}
