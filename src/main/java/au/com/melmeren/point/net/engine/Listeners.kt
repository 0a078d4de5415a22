package au.com.melmeren.point.net.engine

/** Result of [ServiceManager.initialize]; a null error means success. */
fun interface InitializationResultListener {
    fun onInitializationFinished(error: BDError?)
}

/** Result of [ServiceManager.reset]; a null error means success. */
fun interface ResetResultReceiver {
    fun onResetFinished(error: BDError?)
}

/** Result of a geotriggering start or stop; a null error means the request was made. */
fun interface GeoTriggeringStatusListener {
    fun onGeoTriggeringResult(error: BDError?)
}

/** Result of a Tempo start; a null error means tracking started. */
fun interface TempoServiceStatusListener {
    fun onTempoResult(error: BDError?)
}
