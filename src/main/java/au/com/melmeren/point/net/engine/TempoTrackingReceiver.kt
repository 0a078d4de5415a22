/*
 * Base receiver for tracking-session broadcasts. It ignores any action other than ACTION_TEMPO.
 * When the intent carries a BDError under EXTRA_TEMPO_ERROR, it hands that error to the subclass's
 * tempoStoppedWithError, and intents without that extra are dropped.
 */
package au.com.melmeren.point.net.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class TempoTrackingReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_TEMPO = "io.bluedot.point.TEMPO"
        const val EXTRA_TEMPO_ERROR = "tempoError"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_TEMPO) {
            return
        }

        intent.getParcelableExtra<BDError>(EXTRA_TEMPO_ERROR)?.let {
            tempoStoppedWithError(it, context)
        }
    }

    abstract fun tempoStoppedWithError(error: BDError, context: Context)
}
