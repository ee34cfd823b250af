package app.aldebex.network

import app.aldebex.model.AppConfig
import app.aldebex.model.HealthStatus
import io.ktor.http.HttpMethod

/** System endpoints: health and config. */
class SystemApi internal constructor(private val core: HttpCore) {

    /** Health check; sent without authentication. */
    suspend fun health(): ApiResult<HealthStatus> =
        core.request<HealthStatus>(method = HttpMethod.Get, path = "/health", auth = false, query = emptyList())

    /** App config; sent without authentication. */
    suspend fun config(): ApiResult<AppConfig> =
        core.request<AppConfig>(method = HttpMethod.Get, path = "/v1/config", auth = false, query = emptyList())
}
