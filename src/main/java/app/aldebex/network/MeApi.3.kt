package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.SeniorSummary
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

public class MeApi internal constructor(private val core: HttpCore) {

    /** GET /v1/me/seniors. */
    public suspend fun seniors(): ApiResult<List<SeniorSummary>> = run {
        val path = "/v1/me/seniors"
        val query = emptyList<Pair<String, Any?>>()
        suspend fun send(token: String?): HttpResponse = core.client.request {
            url(core.url(path))
            method = HttpMethod.Get
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            header("X-Aldebex-Caps", "talk")
            for ((k, v) in query) if (v != null) parameter(k, v)
        }
        @Suppress("TooGenericExceptionCaught") try {
            val first = core.tokens.get()
            val firstToken = first?.accessToken
            var resp = send(firstToken)
            // On 401, refresh the token and retry once with the new one.
            if (resp.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The retry sends the token stored after refresh. If none is stored, it goes
                // without Authorization.
                resp = send(core.tokens.get()?.accessToken)
            }
            if (!resp.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(resp))
            } else {
                try {
                    ApiResult.Success(resp.body<List<SeniorSummary>>())
                } catch (c: CancellationException) { throw c } catch (e: Exception) {
                    // A 2xx response whose body does not decode becomes a Failure that keeps the
                    // real status code, not a NetworkError.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            resp.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        ),
                    )
                }
            }
        } catch (c: CancellationException) {
            // Rethrown for the same reason. Otherwise the outer catch would turn cancellation into
            // a NetworkError.
            throw c
        } catch (e: Exception) {
            // Transport errors and any other exception from sending or problemOf end up here.
            ApiResult.NetworkError(e)
        }
    }

}
