package app.aldebex.network

import app.aldebex.model.ZoneTransitionReport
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

class DeviceApi internal constructor(private val core: HttpCore) {

    /**
     * 시니어 단말이 존 전이(진입·이탈)를 백엔드로 보고한다.
     * 서버가 401 을 돌려주면 토큰을 갱신한 뒤 한 번 재시도하고, 결과를 [ApiResult] 로 반환한다.
     */
    suspend fun reportZoneTransition(
        report: ZoneTransitionReport,
        idempotencyKey: String? = null,
    ): ApiResult<Unit> {
        val path = "/v1/senior/zone-transitions"
        // The same key is sent on the first attempt and on the retry.
        val requestKey = key(core, idempotencyKey)

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                method = HttpMethod.Post
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                if (requestKey != null) header("Idempotency-Key", requestKey)
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(report)
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // At most one retry, only after a 401 and only if refreshing the rejected token
            // succeeds; a second 401 becomes a Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Read the store again to pick up the refreshed token.
                response = send(core.tokens.get()?.accessToken)
            }
            if (response.status.isSuccess()) ApiResult.Success(Unit)
            else ApiResult.Failure(core.problemOf(response))
        } catch (e: CancellationException) {
            // Rethrow so coroutine cancellation propagates instead of being reported as a
            // NetworkError.
            throw e
        } catch (e: Exception) {
            // Any other exception, including one thrown by problemOf, is returned here.
            ApiResult.NetworkError(e)
        }
    }

}
