package au.com.melmeren.point.net.engine

/**
 * Internal interface for engine-level logging.
 */
internal interface EngineLogger {
    /**
     * Console and remote output are both requested by default.
     */
    fun log(
        message: String,
        console: Boolean = true,
        remote: Boolean = true
    )
}
