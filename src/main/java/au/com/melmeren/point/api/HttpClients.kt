package au.com.melmeren.point.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import au.com.melmeren.point.data.MoshiProvider

/**
 * One OkHttp client for every call of the SDK, so connections and threads are shared.
 */
class HttpClients private constructor() {
    private val client = OkHttpClient()

    fun client(): OkHttpClient = client

    /** A Retrofit service at a base URL; bodies are JSON as MoshiProvider writes it. */
    internal fun <T> create(baseUrl: String, service: Class<T>): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(MoshiProvider.moshi))
        .build()
        .create(service)

    companion object {
        val shared = HttpClients()
    }
}
