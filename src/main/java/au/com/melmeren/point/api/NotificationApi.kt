package au.com.melmeren.point.api

import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.TempoEventNotification
import au.com.melmeren.point.model.TriggerEventNotification
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The notifications endpoint (the stored notification URL is its base).
 */
interface NotificationApi {
    @POST("lifecycle")
    suspend fun sendLifecycleNotification(@Body notification: LifecycleNotification): Response<Unit>

    @POST("trigger")
    suspend fun sendTriggerNotification(@Body notification: TriggerEventNotification): Response<Unit>

    @POST("tempo")
    suspend fun sendTempoNotification(@Body notification: TempoEventNotification): Response<Unit>

    companion object {
        fun create(baseUrl: String): NotificationApi = HttpClients.shared.create(baseUrl, NotificationApi::class.java)
    }
}
