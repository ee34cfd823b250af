package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorRegistrationRequest
import app.aldebex.model.SeniorRegistrationResponse
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

public class AuthApi(private val core: HttpCore) {

    public suspend fun registerSenior(
        request: SeniorRegistrationRequest,
        idempotencyKey: String?,
    ): ApiResult<SeniorRegistrationResponse> {
        val requestKey = key(core, idempotencyKey)
        // Sign-up goes out without an access token, so there is no refresh-and-retry on 401.
        val result: ApiResult<SeniorRegistrationResponse> = try {
            val response = HttpStatement(
                HttpRequestBuilder().apply {
                    url(core.url("/v1/seniors"))
                    method = HttpMethod.Post
                    // With no key, the request is sent without an Idempotency-Key header.
                    if (requestKey != null) header("Idempotency-Key", requestKey)
                    header("X-Aldebex-Caps", "talk")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                },
                core.client,
            ).execute()
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<SeniorRegistrationResponse>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            status = response.status.value,
                            code = "client.bad_response",
                            title = "Undecodable response",
                            detail = e.message,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
        // Tokens are stored only after a decoded success, so any failure or network error leaves
        // the tokens already held unchanged.
        if (result is ApiResult.Success) core.tokens.set(result.value.tokens)
        return result
    }

    /**
     * Passes null when no tokens are stored.
     */
    public suspend fun refreshSession(): Boolean = core.refresh(core.tokens.get()?.accessToken)
}
