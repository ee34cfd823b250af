package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SetupPackClaimRequest
import app.aldebex.model.SetupPackClaimResponse
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Device calls built on the shared [core] (client, token store, URL building and
 * problem decoding). Responses are wrapped into [ApiResult]: success on 2xx,
 * [ApiResult.Failure] on an error status or an undecodable body, or
 * [ApiResult.NetworkError] when the request threw.
 */
class DeviceApi(private val core: HttpCore) {

    /**
     * Claims a setup pack. Sends `Authorization` (when a token is stored), `Idempotency-Key`
     * (when one is available) and the `X-Aldebex-Caps: talk` header with a JSON body.
     * On 401 the token is refreshed once and the request is sent again.
     */
    suspend fun claimSetupPack(
        code: String,
        request: SetupPackClaimRequest,
        idempotencyKey: String?,
    ): ApiResult<SetupPackClaimResponse> {
        val path = ApiPaths.SetupPacks.claim(code)
        // Computed once, so the retry after a refresh sends the same Idempotency-Key as the first
        // attempt.
        val key = core.key(idempotencyKey)

        // A local builder so the retry rebuilds the whole request with only the token changed.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                key?.let { header("Idempotency-Key", it) }
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with a fresh token when the server rejects the current one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Only one retry: a second 401 is not refreshed again and ends as a Failure below.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<SetupPackClaimResponse>())
                } catch (e: CancellationException) {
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
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
