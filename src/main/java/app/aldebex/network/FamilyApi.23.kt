package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SosEvent
import io.ktor.client.HttpClient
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

/**
 * SOS resolution call: it sends the request, retries once after a token refresh
 * when the server answers unauthorized, and decodes the reply into an ApiResult.
 */
class FamilyApi(private val core: HttpCore) {
    private suspend inline fun <reified T : Any> HttpClient.post(
        path: String,
        key: String?,
        query: List<Pair<String, Any?>>,
        body: T,
        token: String?,
    ): HttpResponse = request {
        url(core.url(path))
        method = HttpMethod.Post
        if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        if (key != null) header("Idempotency-Key", key)
        header("X-Aldebex-Caps", "talk")
        // Entries with null values are left out of the URL.
        for ((k, v) in query) if (v != null) parameter(k, v)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    suspend fun resolveSos(
        seniorId: String,
        sosId: String,
        request: ResolveSosRequest,
        idempotencyKey: String?,
    ): ApiResult<SosEvent> {
        val path = ApiPaths.Family.sosResolve(seniorId, sosId)
        // Computed once so both attempts carry the same Idempotency-Key, letting the server treat
        // the retry as the same resolve rather than a second one.
        val key = key(core, idempotencyKey)
        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = core.client.post(
                path = path,
                key = key,
                query = emptyList(),
                body = request,
                token = firstToken,
            )
            // A rejected token is refreshed once and the call repeated with the new one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again here to pick up the refreshed one. There is no further
                // retry, so a second 401 becomes a Failure.
                response = core.client.post(
                    path = path,
                    key = key,
                    query = emptyList(),
                    body = request,
                    token = core.tokens.get()?.accessToken,
                )
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<SosEvent>())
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
            // Any other exception, including transport errors, becomes NetworkError.
            ApiResult.NetworkError(e)
        }
    }
}
