package app.aldebex.network

import app.aldebex.model.Command
import app.aldebex.model.ProblemDetails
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

public class DeviceApi(
    private val core: HttpCore,
) {

    /**
     * `GET /v1/senior/commands?status=open` — the open commands.
     *
     * Sends an authorized request, refreshes the session once on an
     * unauthorized reply, and maps the result onto an ApiResult.
     */
    public suspend fun openCommands(): ApiResult<List<Command>> {
        val path = "/v1/senior/commands"
        val query = listOf("status" to "open")
        suspend fun execute(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = HttpMethod.Get
            // With no stored token the request goes out without an Authorization header.
            token?.let { builder.header(HttpHeaders.Authorization, "Bearer $it") }
            builder.header("X-Aldebex-Caps", "talk")
            query.forEach { (name, value) ->
                if (value != null) builder.parameter(name, value)
            }
            return HttpStatement(builder, core.client).execute()
        }
        try {
            val startToken = core.tokens.get()?.accessToken
            var response = execute(startToken)
            // Retries at most once: the first attempt's token goes to refresh, and the retry reads
            // the store again. A second 401 falls through to Failure below.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(startToken)) {
                response = execute(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) return ApiResult.Failure(core.problemOf(response))
            return try {
                ApiResult.Success(response.body<List<Command>>())
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // A 2xx body that fails to decode becomes a Failure carrying that response's own
                // status.
                ApiResult.Failure(ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Any other exception, from sending or from core.problemOf, becomes NetworkError.
            return ApiResult.NetworkError(e)
        }
    }

}
