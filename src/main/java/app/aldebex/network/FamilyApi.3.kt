package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorConfigView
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

class FamilyApi(private val core: HttpCore) {

    /**
     * Config of one senior the family can see. The request advertises the `"talk"` capability.
     * On 401 the token is refreshed once and the request is sent again.
     */
    suspend fun config(seniorId: String): ApiResult<SeniorConfigView> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.config(seniorId)
        val query = emptyList<Pair<String, Any?>>()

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
            // Only one retry happens, and only when refresh reports success for the token that got
            // the 401. Otherwise the 401 is returned as a Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again because refresh replaces the stored one.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<SeniorConfigView>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that fails to decode is a Failure carrying the real status, not a
                    // NetworkError.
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
            // Errors from sending or refreshing land here.
            ApiResult.NetworkError(e)
        }
    }
}
