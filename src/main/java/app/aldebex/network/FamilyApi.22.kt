package app.aldebex.network

import app.aldebex.model.AckSosRequest
import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SosEvent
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

// The acknowledge-SOS call. It builds the request with the stored access token, retries
// once after a token refresh when the server answers Unauthorized, and maps the response
// to an ApiResult.
public class FamilyApi(private val core: HttpCore) {
    public suspend fun ackSos(
        seniorId: String,
        sosId: String,
        request: AckSosRequest,
        idempotencyKey: String?,
    ): ApiResult<SosEvent> = call(HttpMethod.Post, ApiPaths.Family.sosAck(seniorId, sosId), request, idempotencyKey = idempotencyKey)

    /**
     * Reified types let T::class and body<T>() use the concrete type.
     */
    private suspend inline fun <reified T : Any, reified B> call(
        method: HttpMethod,
        path: String,
        body: B,
        query: List<Pair<String, Any?>> = emptyList(),
        idempotencyKey: String? = null,
        requireAuth: Boolean = true,
    ): ApiResult<T> {
        // Computed once, outside the retry, so both sends carry the same Idempotency-Key and the
        // server can treat a repeated POST as one request.
        val key = core.key(idempotencyKey)

        return try {
            val token = if (requireAuth) core.tokens.get()?.accessToken else null
            var response = send(method, path, token, key, query, body)
            // There is at most one retry. The rejected token is passed to refresh, and the second
            // send rereads the store. A second Unauthorized falls through to Failure.
            if (requireAuth && response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                response = send(method, path, core.tokens.get()?.accessToken, key, query, body)
            }
            when {
                !response.status.isSuccess() -> ApiResult.Failure(core.problemOf(response))
                // Unit results skip decoding, so an empty success body is accepted.
                @Suppress("UNCHECKED_CAST")
                T::class == Unit::class -> ApiResult.Success(Unit as T)
                else -> try {
                    ApiResult.Success(response.body<T>())
                } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                    // CancellationException is an Exception, so it is rethrown here to keep the
                    // catch below from turning cancellation into a Failure.
                    throw e
                } catch (e: Exception) {
                    // A success status with an undecodable body reports that status as a Failure,
                    // not a NetworkError.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            status = response.status.value,
                            type = "client.bad_response",
                            title = "Undecodable response",
                            detail = e.message,
                        ),
                    )
                }
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Same rule: cancellation must propagate rather than be reported as NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    private suspend inline fun <reified B> send(
        method: HttpMethod,
        path: String,
        token: String?,
        key: String?,
        query: List<Pair<String, Any?>>,
        body: B,
    ): HttpResponse = core.client.request {
        url(core.url(path))
        this.method = method
        if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        if (key != null) header("Idempotency-Key", key)
        // Every call advertises the client's capabilities.
        header("X-Aldebex-Caps", "talk")
        // Null values are left out of the query.
        query.forEach { (name, value) -> if (value != null) parameter(name, value) }
        contentType(ContentType.Application.Json)
        setBody(body)
    }
}
