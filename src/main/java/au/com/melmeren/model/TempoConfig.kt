package au.com.melmeren.model

import com.squareup.moshi.JsonClass

/**
 * Tempo settings, in seconds. Read and written by [TempoConfigJsonAdapter].
 */
@JsonClass(generateAdapter = true)
data class TempoConfig(
    val tempoTimeoutPeriod: Int = 3_600,
    val tempoUpdateInterval: Int = 30
) {
    val updateIntervalMs: Long
        get() = tempoUpdateInterval * 1000L

    /** Updates come at most twice as often as asked. */
    val minUpdateIntervalMs: Long
        get() = updateIntervalMs / 2
}
