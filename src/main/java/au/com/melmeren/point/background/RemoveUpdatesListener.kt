/*
 * A completion listener that invokes an optional function when a Task finishes, successfully or
 * not. It is attached after PendingIntent location updates are removed.
 */
package au.com.melmeren.point.background

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class RemoveUpdatesListener(private val function: (() -> Unit)?):OnCompleteListener<Void?> {

    override fun onComplete(it: Task<Void?>) {
        function?.invoke()
    }

}
