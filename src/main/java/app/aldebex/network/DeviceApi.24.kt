package app.aldebex.network

import app.aldebex.model.FamilyMessage
import app.aldebex.model.Page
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

// Fetches one page of senior messages, retries once after a token refresh
// when the server answers unauthorized, and maps every outcome to an ApiResult.
class DeviceApi internal constructor(private val core: HttpCore) {

    // ── MESSAGES ─────────────────────────────────────────────────────────

    /** List in-app messages, one page at a time. */
    suspend fun messages(cursor: String?, limit: Int?): ApiResult<Page<FamilyMessage>> {
        val path = "/v1/senior/messages"
        val query = page(cursor, limit)

        // Builds a fresh request per call, so the retry sends the new token.
        suspend fun send(token: String?): HttpResponse =
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(core.url(path))
                    method = HttpMethod.Get
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                    // Capability header advertising `talk`.
                    header("X-Aldebex-Caps", "talk")
                    // Null query values are omitted.
                    query.forEach { (k, v) -> if (v != null) parameter(k, v) }
                },
                core.client,
            ).execute()

        return try {
            val token = core.tokens.get()?.accessToken
            var resp = send(token)
            // Retries at most once, and only on 401 when refresh reports success; the token is
            // re-read because refresh may replace it. A failed refresh lets the 401 fall through
            // to Failure.
            if (resp.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
                resp = send(core.tokens.get()?.accessToken)
            }
            if (!resp.status.isSuccess()) return ApiResult.Failure(core.problemOf(resp))
            // A body that fails to decode is a Failure carrying the real HTTP status, not a
            // NetworkError.
            try {
                ApiResult.Success(resp.body<Page<FamilyMessage>>())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    ProblemDetails.of(resp.status.value, "client.bad_response", "Undecodable response", e.message),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
