/*
 * Fetches the senior's proposals over HTTP through a shared HttpCore and wraps the outcome in an
 * ApiResult. proposals turns an optional status into a query pair and hands it to request. request
 * reads the stored access token, calls send, and on a 401 asks core.refresh whether to retry once
 * with the token the store then holds. send builds each request with the bearer and capability
 * headers plus the non-null query pairs. Cancellation is rethrown instead of being reported as an
 * error.
 */
package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import io.ktor.client.call.body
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
import java.util.concurrent.CancellationException

// The proposals request sends an authorised GET, refreshes the session once on 401,
// and decodes the list or the failure.
// Members used here that are declared elsewhere:
//   HttpCore.client: HttpClient
//   HttpCore.tokens: TokenStore
//   HttpCore.url(path: String): String
//   HttpCore.refresh(token: String?): Boolean (suspend)
//   HttpCore.problemOf(response: HttpResponse): ProblemDetails (suspend)
//   TokenStore.get(): AuthTokens? (suspend)
class DeviceApi internal constructor(
    private val core: HttpCore,
) {
    /** The senior's proposals, optionally filtered by status. */
    public suspend fun proposals(status: ProposalStatus? = null): ApiResult<List<Proposal>> =
        request(
            HttpMethod.Get,
            "/v1/senior/proposals",
            query = listOf("status" to status?.name),
        )

    private suspend fun send(
        method: HttpMethod,
        path: String,
        token: String?,
        query: List<Pair<String, String?>>,
    ): HttpResponse =
        HttpStatement(
            HttpRequestBuilder().apply {
                url(core.url(path))
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header(HeaderName, Capabilities)
                // Pairs with a null value are dropped, so proposals() with no status sends no
                // status parameter at all.
                query.forEach { (key, value) -> if (value != null) parameter(key, value) }
            },
            core.client,
        ).execute()

    private suspend inline fun <reified R> request(
        method: HttpMethod,
        path: String,
        auth: Boolean = true,
        query: List<Pair<String, String?>> = emptyList(),
    ): ApiResult<R> =
        try {
            val first = core.tokens.get()?.accessToken
            var response = send(method, path, first, query)
            // The retry needs auth true, a 401 and a true result from refresh, which receives the
            // token that failed. A second 401 is not retried again and reaches problemOf as a
            // Failure.
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(first)) {
                response = send(method, path, core.tokens.get()?.accessToken, query)
            }
            if (response.status.isSuccess()) {
                // Unit results carry no body to decode.
                if (R::class == Unit::class) return ApiResult.Success(Unit as R)
                // A decode error keeps the success status: a 200 with a malformed body becomes a
                // Failure with status 200 and code client.bad_response.
                val decoded =
                    try {
                        response.body<R>()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        return ApiResult.Failure(
                            ProblemDetails.of(
                                status = response.status.value,
                                code = "client.bad_response",
                                title = "Undecodable response",
                                technical = e.message,
                            ),
                        )
                    }
                ApiResult.Success(decoded)
            } else {
                // Non-2xx responses, including a 401 that refresh declined, are turned into
                // ProblemDetails by core.problemOf.
                ApiResult.Failure(core.problemOf(response))
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            // Any other exception, such as a connection failure or one thrown by the token store
            // or problemOf, ends up here.
            ApiResult.NetworkError(e)
        }

    private companion object {
        /**
         * send adds this header to each request, whether or not a token is present.
         */
        const val HeaderName = "X-Aldebex-Caps"
        const val Capabilities = "talk"
    }
}
