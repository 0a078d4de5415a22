package au.com.melmeren.model

/**
 * The project's remote config.
 *
 * @property refreshInterval seconds until the config is fetched again
 */
data class RemoteConfig(
    val refreshInterval: Long = 86_400,
    val tempoConfig: TempoConfig = TempoConfig()
)
