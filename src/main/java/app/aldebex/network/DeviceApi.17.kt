package app.aldebex.network

import app.aldebex.model.MoodCheckIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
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

class DeviceApi(
    private val core: HttpCore,
) {
    /**
     * Logs one mood check-in.
     * POST /v1/senior/moods. A 401 is refreshed-and-retried once.
     */
    suspend fun logMood(mood: MoodCheckIn): ApiResult<Unit> = try {
        val token = core.tokens.get()?.accessToken
        var res = send(mood, token)
        // Single retry: refresh gets the rejected token; if it returns false, the 401 becomes a
        // Failure below.
        if (res.status == HttpStatusCode.Unauthorized && core.refresh(token)) {
            // Reads the store again so the retry uses what refresh left, not the rejected token.
            res = send(mood, core.tokens.get()?.accessToken)
        }
        if (!res.status.isSuccess()) {
            ApiResult.Failure(core.problemOf(res))
        } else {
            ApiResult.Success(Unit)
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a NetworkError.
        throw e
    } catch (e: Exception) {
        ApiResult.NetworkError(e)
    }

    private suspend fun send(mood: MoodCheckIn, accessToken: String?): HttpResponse {
        val builder = HttpRequestBuilder()
        builder.url(core.url("/v1/senior/moods"))
        builder.method = HttpMethod.Post
        // Without a stored token the request goes out unauthenticated.
        if (accessToken != null) {
            builder.header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
        // Capability header sent with every request
        builder.header("X-Aldebex-Caps", "talk")
        builder.contentType(ContentType.Application.Json)
        builder.setBody(mood)
        return HttpStatement(builder, core.client).execute()
    }
}
