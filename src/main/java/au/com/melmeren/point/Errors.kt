package au.com.melmeren.point

import au.com.melmeren.point.net.engine.BDError
import kotlinx.parcelize.Parcelize

/** Location services are off, or the location provider failed. */
@Parcelize
class LocationServiceNotEnabledError(private val reason: String, private val fatal: Boolean) : BDError() {
    constructor(fatal: Boolean) : this("Location services are not enabled", fatal)

    override fun getErrorCode() = 4
    override fun getReason() = reason
    override fun isFatal() = fatal
}

/** The app has no location permission. */
@Parcelize
class LocationPermissionNotGrantedError : BDError() {
    override fun getErrorCode() = 5
    override fun getReason() = "Location permission not granted"
    override fun isFatal() = true
}

/** Custom event metadata of more than 20 entries. */
@Parcelize
class CustomEventMetaDataSetError : BDError() {
    override fun getErrorCode() = 6
    override fun getReason() = "Custom event metadata may hold at most 20 entries"
    override fun isFatal() = false
}

/** Tempo was started for an empty or unknown destination id. */
@Parcelize
class TempoInvalidDestinationIdError : BDError() {
    override fun getErrorCode() = 16
    override fun getReason() = "Invalid Tempo destination id"
    override fun isFatal() = false
}
