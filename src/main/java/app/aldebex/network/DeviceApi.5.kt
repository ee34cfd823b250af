/*
 * Posts a link decision for the device and turns the outcome into an ApiResult. decideLink reads
 * the stored access token, sends through sendDecision, and retries once with the store's current
 * token when the server answers 401 and the shared HttpCore reports a refresh. Non-success
 * statuses become Failure via the core's problem mapping, undecodable bodies become a client-side
 * problem, and other exceptions become NetworkError.
 */
package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Link
import app.aldebex.model.LinkDecisionRequest
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.header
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

class DeviceApi(
    config: BackendConfig,
    tokens: TokenStore,
    engine: HttpClientEngine? = null,
) {
    /**
     * Shared by both methods: it holds the client, token store, URL building, refresh and problem
     * mapping.
     */
    private val core = HttpCore(config, tokens, engine)

    /**
     * Lähettää linkkipäätöksen JSON-kehona; onnistuessa → päivitetty linkki.
     * Bearer lisätään, jos token on tallessa; 401 → kertaluonteinen refresh + uusinta.
     * Purkamaton vastaus → `client.bad_response`, verkkovirhe → [ApiResult.NetworkError].
     */
    suspend fun decideLink(
        linkId: String,
        request: LinkDecisionRequest,
    ): ApiResult<Link> {
        val path = ApiPaths.Device.linkDecision(linkId)
        return try {
            // The first attempt's token is kept so refresh receives exactly the token that was
            // rejected.
            val token = core.tokens.get()?.accessToken
            var response = sendDecision(path, request, token)
            // 401 → kertaluonteinen token-vaihto ja uusinta.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                // The token store is read again so the retry uses whatever refresh stored. A
                // second 401 is not retried and ends as Failure.
                response = sendDecision(path, request, core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
            try {
                ApiResult.Success(response.body<Link>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The real HTTP status is kept, so a 200 with an unreadable body still reports
                // 200.
                ApiResult.Failure(ProblemDetails.of(
                    response.status.value,
                    "client.bad_response",
                    "Undecodable response",
                    e.message,
                ))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    /** Yksi päätöspyynnön lähetys annetulla tokenilla. */
    private suspend fun sendDecision(
        path: String,
        request: LinkDecisionRequest,
        token: String?,
    ): HttpResponse = core.client.request {
        url(core.url(path))
        method = HttpMethod.Post
        // Without a stored token the request goes out unauthenticated, and a 401 reply can still
        // trigger refresh.
        if (token != null) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }
        // Kapabiliteettiotsake: "talk".
        header("X-Aldebex-Caps", "talk")
        contentType(ContentType.Application.Json)
        setBody(request)
    }

}
