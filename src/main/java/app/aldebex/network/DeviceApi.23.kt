package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalDecisionRequest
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

class DeviceApi(private val core: HttpCore) {
    suspend fun decideProposal(proposalId: String, request: ProposalDecisionRequest): ApiResult<Proposal> =
        call(ApiPaths.Device.proposalDecision(proposalId), "POST", query = emptyList(), body = request) { it.body<Proposal>() }

    // Sends the request with the stored access token; on 401 refreshes that token once and retries.
    // Undecodable success bodies become a failure, other errors a network error.
    private suspend inline fun <reified B, T> call(
        path: String, method: String, query: List<Pair<String, Any?>>, body: B, decode: suspend (HttpResponse) -> T,
    ): ApiResult<T> {
        val attempt: suspend (String?) -> HttpResponse = { token ->
            core.client.request {
                url(core.url(path)); this.method = HttpMethod(method)
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
                // Null values are left out of the query, not sent empty.
                query.forEach { (k, v) -> v?.let { parameter(k, it) } }
                contentType(ContentType.Application.Json); setBody(body)
            }
        }
        return try {
            // This is the token that was actually sent, and it is handed to core.refresh as the
            // one the server rejected.
            val before = core.tokens.get()?.accessToken
            var response = attempt(before)
            if (response.status == HttpStatusCode.Unauthorized) {
                // Only one refresh happens: a second 401 after the retry goes to the failure
                // branch below. If the refresh fails, the first 401 is reported.
                if (core.refresh(before)) { response = attempt(core.tokens.get()?.accessToken) } else return ApiResult.Failure(core.problemOf(response))
            }
            if (response.status.isSuccess()) {
                try {
                    ApiResult.Success(decode(response))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The success status is kept, so a failure can carry a 2xx code.
                    ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message))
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
