package au.com.melmeren.point.api

import au.com.melmeren.model.RemoteConfig
import java.net.URL
import java.util.UUID
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

/** The remote config of a project, at the stored config URL. */
interface RemoteConfigService {
    @GET("{projectId}")
    suspend fun getRemoteConfig(@Path("projectId") projectId: UUID): Response<RemoteConfig>

    @GET("{projectId}")
    fun getRemoteConfigCall(@Path("projectId") projectId: UUID): Call<RemoteConfig>
}

object RemoteConfigServiceFactory {
    fun create(url: URL): RemoteConfigService = HttpClients.shared.create(url.toString(), RemoteConfigService::class.java)
}
