package au.com.melmeren.point.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The endpoints of a project: rules (url), notifications and remote config.
 */
data class GlobalConfig(val url: String, val notificationUrl: String, val configUrl: String)

/** The global config of a project, at the global config URL. */
interface GlobalConfigApi {
    @GET("{projectId}")
    suspend fun getGlobalConfig(@Path("projectId") projectId: String): Response<GlobalConfig>

    companion object {
        fun create(baseUrl: String): GlobalConfigApi = HttpClients.shared.create(baseUrl, GlobalConfigApi::class.java)
    }
}
