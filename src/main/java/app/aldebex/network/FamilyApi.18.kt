package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class FamilyApi(private val core: HttpCore) {

    /**
     * Cancels a [Proposal] for a senior. On 401 the token is refreshed once and
     * the request is retried; the response is mapped to an [ApiResult].
     */
    suspend fun cancelProposal(seniorId: String, proposalId: String): ApiResult<Proposal> {
        val method = HttpMethod.Post
        val path = ApiPaths.Family.proposalCancel(seniorId, proposalId)
        val query = emptyList<Pair<String, Any?>>()
        return try {
            // A local function so the retry rebuilds the request with the new token and the same
            // headers.
            suspend fun send(token: String?): HttpResponse =
                core.client.request(core.url(path)) {
                    this.method = method
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    header("X-Aldebex-Caps", "talk")
                    query.forEach { (k, v) -> if (v != null) parameter(k, v) }
                }

            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            if (response.status == HttpStatusCode.Unauthorized) {
                // Retries at most once, and only if refresh reports success; a second 401 falls
                // through to Failure.
                val refreshed = core.refresh(firstToken)
                if (refreshed) response = send(core.tokens.get()?.accessToken)
            }

            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Proposal>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that fails to decode is a Failure carrying the real status, not a
                    // NetworkError.
                    ApiResult.Failure(
                        ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

}
