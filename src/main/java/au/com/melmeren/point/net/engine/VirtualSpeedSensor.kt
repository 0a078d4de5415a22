package au.com.melmeren.point.net.engine

/**
 * Holds the speed (m/s) of the latest location fix, for the rules request.
 */
class VirtualSpeedSensor private constructor() {
    class Reading(val value: Float)

    @Volatile
    private var latest: Reading? = null

    fun update(speed: Float) {
        latest = Reading(speed)
    }

    fun latestReading(): Reading? = latest

    companion object {
        private val instance = VirtualSpeedSensor()

        @JvmStatic
        fun getInstance() = instance
    }
}
