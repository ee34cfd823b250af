package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.FamilyMessage
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

// Family message list request: it sends the call with the stored token,
// refreshes the token once on a 401, and decodes the page or the problem returned.
class FamilyApi internal constructor(private val core: HttpCore) {

    suspend fun messages(seniorId: String, cursor: String? = null, limit: Int? = null): ApiResult<Page<FamilyMessage>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.messages(seniorId)
        val query = page(cursor, limit)

        // Both attempts share this builder; an absent token sends no Authorization header, and
        // null query values are left out.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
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

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // One retry with the refreshed token when the server rejects the current one.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read from the store again, since refresh only reports whether it
                // succeeded.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<Page<FamilyMessage>>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A success status whose body will not decode still yields Failure, keeping
                    // that status code.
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
            // Rethrown for the same reason; every other exception, including one from problemOf,
            // becomes NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

}
