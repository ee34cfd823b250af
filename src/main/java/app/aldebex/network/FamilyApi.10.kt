package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.Event
import app.aldebex.model.EventCategory
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

// The events call fetches a senior's family events, attaching the access token
// and retrying once after a refresh.
class FamilyApi(private val core: HttpCore) {

    /** The senior's events in the family feed. */
    suspend fun events(
        seniorId: String,
        categories: Set<EventCategory>,
        cursor: String?,
        limit: Int?,
    ): ApiResult<Page<Event>> {
        // An empty set becomes null, which the query loop skips, so no categories filter is sent;
        // {A, B} gives "A,B".
        val categoryParam = categories
            .takeIf { it.isNotEmpty() }
            ?.joinToString(",") { it.name }
        return fetch<Event>(
            path = ApiPaths.Family.events(seniorId),
            query = page(cursor, limit) + ("categories" to categoryParam),
        )
    }

    private suspend inline fun <reified T : Any> fetch(
        path: String,
        query: List<Pair<String, Any?>>,
    ): ApiResult<Page<T>> = try {
        val tokens = core.tokens.get()
        var response = core.client.request(core.url(path)) {
            method = HttpMethod.Get
            tokens?.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            header("X-Aldebex-Caps", "talk")
            query.forEach { (name, value) -> if (value != null) parameter(name, value) }
        }
        // Retries only once, and only when refresh reports success for the rejected token; a
        // second 401 becomes a Failure below.
        if (response.status == HttpStatusCode.Unauthorized && core.refresh(tokens?.accessToken)) {
            response = core.client.request(core.url(path)) {
                method = HttpMethod.Get
                // Re-reads the token store so the retry carries the refreshed token, not the one
                // captured before the first call.
                core.tokens.get()?.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                header("X-Aldebex-Caps", "talk")
                query.forEach { (name, value) -> if (value != null) parameter(name, value) }
            }
        }
        if (!response.status.isSuccess()) {
            ApiResult.Failure(core.problemOf(response))
        } else try {
            ApiResult.Success(response.body<Page<T>>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 2xx body that fails to decode is reported as Failure with the response status, not
            // as NetworkError.
            ApiResult.Failure(
                ProblemDetails.of(
                    response.status.value,
                    "client.bad_response",
                    "Undecodable response",
                    e.message,
                ),
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a NetworkError.
        throw e
    } catch (e: Exception) {
        ApiResult.NetworkError(e)
    }
}
