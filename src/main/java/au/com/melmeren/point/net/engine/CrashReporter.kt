/*
 * Reports crashes whose stack traces touch the au.com.melmeren package. installCrashHandler
 * replaces the default uncaught-exception handler and forwards each crash to the handler passed
 * in. logCrash writes the trace to Logcat and to BlueDotLogger. When a URL is stored, it then
 * queues a network-constrained DataLogWorker that carries the trace and that URL.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import au.com.melmeren.point.networkConstraints
import java.io.PrintWriter
import java.io.StringWriter

internal object CrashReporter {


    private fun isSdkCrash(e: Throwable): Boolean {
        return hasSdkFrame(e)
    }

    private fun hasSdkFrame(e: Throwable): Boolean {
        // The cause chain is checked first and recursively, so a wrapped SDK exception counts even
        // when every outer frame is app code.
        if (e.cause != null && hasSdkFrame(e.cause!!)) {
            return true
        }
        e.stackTrace.forEach {
            if (it.className.contains("au.com.melmeren")) {
                return true
            }
        }
        return false
    }

    private fun buildWorkData(stacktrace: String, endPoint: Any): Data {
        var trace = stacktrace
        // WorkManager Data throws IllegalStateException when its payload is too large, so each
        // retry halves the trace (for example 40,000 chars, then 20,000, then 10,000) until it
        // fits; if even an empty trace fails, the exception is rethrown.
        while (true) {
            try {
                return workDataOf("stacktrace" to trace, "endpoint" to endPoint)
            } catch (e: IllegalStateException) {
                if (trace.isEmpty()) throw e
                trace = trace.take(trace.length / 2)
            }
        }
    }

    private fun Throwable.stackTraceToString(): String {
        val stringWriter= StringWriter()
        printStackTrace(PrintWriter(stringWriter))
        return stringWriter.toString()
    }

    fun installCrashHandler(context: Context,
                            handler: Thread.UncaughtExceptionHandler?) {
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            if(e !is OutOfMemoryError) {
                if (isSdkCrash(e)) {
                    logCrash(context, e)
                }
            }
            handler?.uncaughtException(thread, e)
        }
    }


    fun logCrash(context: Context?, exception: Throwable) {
        try {
            val stacktrace = exception.stackTraceToString()
            Log.e("au.com.melmeren", stacktrace)

            if(context == null) return

            BlueDotLogger.log(stacktrace, context, true, true)

            // Without a stored URL, the crash is only logged locally.
            val endPoint = SdkPreferences.getInstance(context).getUrl() ?: return

            val workData = buildWorkData(stacktrace, endPoint)

            val request = OneTimeWorkRequestBuilder<DataLogWorker>()
                .setConstraints(networkConstraints())
                .setInputData(workData)
                .build()

            WorkManager
                .getInstance(context)
                .enqueue(request)

        } catch (e: Throwable) {
            Log.e("au.com.melmeren", e.message ?: "Unknown error")
        }
    }
}
