package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Command
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

// Client for the family plane. Every request carries the talk capability header.
class FamilyApi internal constructor(private val core: HttpCore) {

    /**
     * Cancels a command. On a 401 the access token is refreshed once and the
     * request is sent again; the reply is decoded into an [ApiResult].
     */
    suspend fun cancelCommand(seniorId: String, commandId: String): ApiResult<Command> {
        val method = HttpMethod.Post
        val path = ApiPaths.Family.commandCancel(seniorId, commandId)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // The token that drew the 401 is passed to refresh, and the request is resent at most
            // once, only when refresh reports success. A second 401 is not retried and becomes a
            // Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again after the refresh; if none is stored, the retry goes out
                // without an Authorization header.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Command>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception thrown while sending or reading becomes NetworkError.
            ApiResult.NetworkError(e)
        }
    }

}
