package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Command
import app.aldebex.model.CommandUpdateRequest
import app.aldebex.model.ProblemDetails

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

class DeviceApi(private val core: HttpCore) {
    /**
     * Sends a command update as JSON. An unauthorized reply triggers one token refresh and a
     * second attempt; the reply is then decoded into a [Command] or a problem description.
     */
    suspend fun updateCommand(commandId: String, request: CommandUpdateRequest): ApiResult<Command> {
        val method = HttpMethod.Post
        val path = ApiPaths.Device.command(commandId)
        val query = emptyList<Pair<String, Any?>>()

        // A new builder is made per call, so the retry carries the refreshed token.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            builder.header("X-Aldebex-Caps", "talk")
            for ((key, value) in query) {
                if (value != null) {
                    builder.parameter(key, value)
                }
            }
            builder.contentType(ContentType.Application.Json)
            builder.setBody(request)
            return HttpStatement(builder, core.client).execute()
        }

        try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // Only one refresh and one retry happen. If refresh returns false, or the second reply
            // is also 401, that reply falls through to the failure path.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
            return try {
                ApiResult.Success(response.body<Command>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    ProblemDetails.of(response.status.value, "client.bad_response", "Undecodable response", e.message)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception, including ones from refresh or problemOf, becomes NetworkError.
            return ApiResult.NetworkError(e)
        }
    }
}
