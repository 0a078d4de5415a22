package au.com.melmeren.point.net.engine

/**
 * Implementers get each error through the single onError method.
 */
interface ErrorCallback {
    /**
     * Called when a [BDError] occurs.
     */
    fun onError(error: BDError)
}
