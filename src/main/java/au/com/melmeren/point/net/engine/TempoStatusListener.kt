/*
 * Callbacks for a tracking session's start, its stop, and a start failure that carries a BDError.
 * The interface and each of its members are marked deprecated.
 */
package au.com.melmeren.point.net.engine

@Deprecated("This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
interface TempoStatusListener {

    @Deprecated("This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    fun tempoStarted()

    @Deprecated("This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    fun tempoStopped()

    @Deprecated("This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    fun tempoStartError(error: BDError)
}
