package app.aldebex.model

import kotlinx.serialization.Serializable

/** Pushes the senior's whole config, made on top of server version [baseVersion]. */
@Serializable
data class PutConfigRequest(
    val baseVersion: Int,
    val config: SeniorConfig,
)

/** The server stored the config as [version]. */
@Serializable
data class ConfigVersionAck(val version: Int)

/** The senior's config as a family member sees it. */
@Serializable
data class SeniorConfigView(
    val version: Int,
    val config: SeniorConfig,
)
