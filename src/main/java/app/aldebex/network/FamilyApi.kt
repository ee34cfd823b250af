package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.StatusSummary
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

class FamilyApi(
    private val core: HttpCore,
) {

    /** Status summary of the given senior. */
    suspend fun status(seniorId: String): ApiResult<StatusSummary> {
        val path = ApiPaths.Family.status(seniorId)
        val query = emptyList<Pair<String, Any?>>()

        // Each call builds a fresh request, so the retry never reuses the first builder.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder().apply {
                url(core.url(path))
                this.method = HttpMethod.Get
                // A null token sends the request unauthenticated rather than failing locally.
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((key, value) in query) {
                    if (value != null) {
                        parameter(key, value)
                    }
                }
            }
            return HttpStatement(builder, core.client).execute()
        }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the token once and repeat the request with the new one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The store is read again so the refreshed token is used; if it is now empty, the
                // retry goes without Authorization.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                // A second 401 after the retry also ends here.
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<StatusSummary>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that fails to decode still reports the real HTTP status.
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
            ApiResult.NetworkError(e)
        }
    }

}
