package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.AuthTokens
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

public class FamilyApi public constructor(
    private val core: HttpCore,
) {
    /**
     * Fetches one proposal of a senior. The Bearer token is attached; on 401 the tokens are
     * refreshed once and the request is retried.
     */
    public suspend fun proposal(
        seniorId: String,
        proposalId: String,
    ): ApiResult<Proposal> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.proposal(seniorId, proposalId)
        val auth = true
        val query = emptyList<Pair<String, Any?>>()
        try {
            val tokens: AuthTokens? = core.tokens.get()
            val firstToken = tokens?.accessToken
            var response = core.client.request(core.url(path)) {
                this.method = method
                // Without stored tokens the request goes out unauthenticated, and a 401 still
                // tries a refresh.
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) {
                        parameter(k, v)
                    }
                }
            }
            // Refresh once on 401 and retry with the new access token
            if (auth && response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                val token = core.tokens.get()?.accessToken
                // Must match the first request's headers and query, except for the new token.
                response = core.client.request(core.url(path)) {
                    this.method = method
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                    for ((k, v) in query) {
                        if (v != null) {
                            parameter(k, v)
                        }
                    }
                }
            }
            // A second 401 after the single retry ends here as a Failure; no further refresh is
            // tried.
            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
            if (Proposal::class == Unit::class) {
                return ApiResult.Success(Unit as Proposal)
            }
            return try {
                ApiResult.Success(response.body<Proposal>())
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so it is never reported as a bad response;
                // kotlinx CancellationException is this same class.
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
        } catch (e: CancellationException) {
            // Rethrown for the same reason, so cancelling the caller is never turned into a
            // NetworkError.
            throw e
        } catch (e: Exception) {
            return ApiResult.NetworkError(e)
        }
    }
}
