package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorConfig
import io.ktor.client.call.bodyNullable
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.util.reflect.typeInfo
import java.util.concurrent.CancellationException

class DeviceApi(
    private val core: HttpCore,
) {
    // ---------- Senior config (authenticated, with one refresh + retry on 401) ----------

    /** GET /v1/senior/config. Sends X-Aldebex-Caps. Retries once after a token refresh on 401. */
    suspend fun config(): ApiResult<SeniorConfig> {
        val method = HttpMethod.Get
        val path = "/v1/senior/config"
        val query = emptyList<Pair<String, Any?>>()

        // Builds and executes the request, with a bearer header when a token is given.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            builder.header("X-Aldebex-Caps", "talk")
            for ((key, value) in query) {
                // Null query values are left out rather than sent.
                if (value != null) {
                    builder.parameter(key, value)
                }
            }
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // The first token is passed so refresh can tell which token was rejected. Only one
            // retry is made; if refresh returns false, the 401 falls through to Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again after refresh and may be null, in which case the retry
                // goes without Authorization.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    // A null body fails this cast and is reported as client.bad_response with the
                    // HTTP status.
                    val config = response.call.bodyNullable(typeInfo<SeniorConfig>()) as SeniorConfig
                    ApiResult.Success(config)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception, including from refresh or problemOf, becomes NetworkError.
            ApiResult.NetworkError(e)
        }
    }
}
