package au.com.melmeren.point.background

/** Work that is queued to run in the background. */
internal interface BackgroundTask {
    fun schedule()
}
