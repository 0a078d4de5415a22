/*
 * Downloads the remote configuration for a project id from a service built for the given base URL,
 * in two styles: a suspend call that folds every outcome into a RemoteConfigResult, and a callback
 * call that reports a model or an error. HTTP failures carry the response's status message.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.BDRemoteConfigError
import au.com.melmeren.point.api.RemoteConfigServiceFactory
import java.net.URL
import java.util.UUID
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Use retrofit suspend methods and convert the result to our [RemoteConfigResult] for
 * returning a coroutine/suspend result
 */
internal suspend fun fetchRemoteConfig(
    url: URL,
    uuid: UUID
): RemoteConfigResult {
    val apiService =
        RemoteConfigServiceFactory.create(
            url
        )

    return try {
        apiService.getRemoteConfig(uuid)
            .run {
                // A non-2xx status becomes an error holding the HTTP status message.
                if (!isSuccessful) {
                    RemoteConfigResult.RemoteConfigError(
                        BDRemoteConfigError(
                            message()
                        )
                    )
                } else {
                    // A successful response with no body is still treated as an error.
                    body()?.let { model ->
                        RemoteConfigResult.RemoteConfigSuccess(
                            model
                        )
                    } ?: RemoteConfigResult.RemoteConfigError(
                        BDRemoteConfigError(
                            "Empty response"
                        )
                    )
                }
            }
    } catch (e: Exception) {
        // Network and parse exceptions land here; a null exception message becomes the text
        // "null".
        RemoteConfigResult.RemoteConfigError(
            BDRemoteConfigError(
                e.message.toString()
            )
        )
    }
}

internal fun fetchRemoteConfigAsync(
    url: URL,
    projectId: UUID,
    callback: (model: RemoteConfig?, configError: BDRemoteConfigError?) -> Unit
) {
    val apiService =
        RemoteConfigServiceFactory.create(
            url
        )

    apiService.getRemoteConfigCall(projectId)
        .enqueue(object : Callback<RemoteConfig> {
            // Transport failures report the throwable's message, or "null" when it has none.
            override fun onFailure(call: Call<RemoteConfig>, t: Throwable) =
                callback(null, BDRemoteConfigError(t.message.toString()))

            override fun onResponse(
                call: Call<RemoteConfig>,
                response: Response<RemoteConfig>
            ) {
                if (!response.isSuccessful) {
                    callback(null, BDRemoteConfigError(response.message()))
                } else {
                    // A successful response with no body passes null for both arguments.
                    callback(response.body(), null)
                }
            }
        })
}
