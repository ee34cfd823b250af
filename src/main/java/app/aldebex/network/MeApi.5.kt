package app.aldebex.network

import app.aldebex.model.ApiPaths
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class MeApi(private val core: HttpCore) {

    // Deletes the link. When the server answers 401, the token is refreshed once and,
    // if that worked, the request is sent again.
    suspend fun leaveLink(linkId: String): ApiResult<Unit> {
        val method = HttpMethod.Delete
        val path = ApiPaths.Me.link(linkId)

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
            // The rejected token is passed to refresh. A second 401 after the retry becomes a
            // Failure and is not refreshed again.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again because refresh replaces the stored one.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate so the coroutine stops; without this rethrow, the catch
            // below would turn it into a NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
