package app.aldebex.network

import app.aldebex.model.ConfigVersionAck
import app.aldebex.model.ProblemDetails
import app.aldebex.model.PutConfigRequest
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

internal class DeviceApi(private val core: HttpCore) {

    /**
     * Sends the senior configuration as JSON with the bearer token. On a 401 the token
     * is refreshed once and the request is retried with the new token.
     */
    suspend fun putConfig(request: PutConfigRequest): ApiResult<ConfigVersionAck> {
        val path = "/v1/senior/config"
        val query = emptyList<Pair<String, Any?>>()

        // Each call builds a fresh request, so the retry carries the new token.
        suspend fun send(token: String?): HttpResponse =
            core.client.request {
                url(core.url(path))
                method = HttpMethod.Put
                // With no token, the Authorization header is omitted.
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
                // Null-valued query entries are skipped.
                query.forEach { param ->
                    param.second?.let { parameter(param.first, it) }
                }
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            // The token is read before sending so refresh receives the exact token that was
            // rejected.
            val tokenBefore = core.tokens.get()?.accessToken
            var response = send(tokenBefore)
            // Only one retry is made. If refresh fails, or the retry is also rejected, the 401
            // goes to problemOf.
            if (response.status == HttpStatusCode.Unauthorized) {
                if (core.refresh(tokenBefore)) {
                    val tokenAfter = core.tokens.get()?.accessToken
                    response = send(tokenAfter)
                }
            }
            if (response.status.isSuccess()) {
                try {
                    // A success status with a null or undecodable body becomes a
                    // client.bad_response Failure, not a NetworkError.
                    val value = response.body<ConfigVersionAck?>()
                        ?: throw NullPointerException("null cannot be cast to non-null type app.aldebex.model.ConfigVersionAck")
                    ApiResult.Success(value)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        ),
                    )
                }
            } else {
                ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
