package au.com.melmeren.point

import au.com.melmeren.point.net.engine.BDError
import au.com.melmeren.point.net.engine.ZoneInfo

/** The older listener for the state of the geotriggering service. */
interface ServiceStatusListener {
    fun onBlueDotPointServiceStartedSuccess()
    fun onBlueDotPointServiceError(error: BDError)
    fun onBlueDotPointServiceStop()
    fun onRuleUpdate(zones: List<ZoneInfo>)
}

/** The older listener for zone notifications; it is kept and handed on, nothing calls it. */
interface ApplicationNotificationListener

/** Something to run once a notification has been handled. */
fun interface Procedure {
    fun invoke()
}

/** Where service errors go. */
fun interface ServiceErrorReporter {
    fun reportServiceError(error: BDError)
}
