/*
 * Invokes an optional function when a Task completes, whether it succeeded or failed. A null
 * function makes completion a no-op.
 */
package au.com.melmeren.point.background

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class CallbackRemoveListener(private val function: (() -> Unit)?) :
        OnCompleteListener<Void?> {

    override fun onComplete(it: Task<Void?>) {
        function?.invoke()
    }

}
