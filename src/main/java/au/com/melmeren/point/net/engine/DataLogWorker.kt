package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.api.HttpClients
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Uploads an SDK crash (input "stacktrace") as plain text to input "endpoint".
 */
class DataLogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val stacktrace = inputData.getString("stacktrace") ?: return@withContext Result.failure()
        val endpoint = inputData.getString("endpoint") ?: return@withContext Result.failure()
        try {
            val request = Request.Builder().url(endpoint)
                .post(RequestBody.create(MediaType.parse("text/plain"), stacktrace)).build()
            HttpClients.shared.client().newCall(request).execute().use {
                if (it.isSuccessful) Result.success() else Result.retry()
            }
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
