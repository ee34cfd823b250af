/*
 * Wraps the device endpoints of the API on a shared HttpCore, with each call returning an
 * ApiResult. Unregistering, listing and the summary hand their requests to core helpers.
 * markMessageRead builds its request by hand: it sends the caller's bearer token plus a capability
 * header, and on a 401 refreshes the tokens once and retries. It yields Success, Failure built
 * from the error response, or NetworkError for thrown exceptions.
 */
package app.aldebex.network

import app.aldebex.model.ApiPaths
import io.ktor.client.request.accept
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class DeviceApi internal constructor(private val core: HttpCore) {

    /** DELETE /devices/current */
    suspend fun unregisterCurrent(): ApiResult<Unit> =
        core.noContent {
            it.delete(ApiPaths.Device.CURRENT) {
                accept(ContentType.Application.Json)
            }
        }

    /** GET /me/devices — read-only device inventory of the caller's tenant. */
    suspend fun listDevices(): ApiResult<List<TenantDevice>> =
        core.get(ApiPaths.Device.DEVICES) { accept(ContentType.Application.Json) }

    /** GET /me/devices/summary */
    suspend fun getDeviceSummary(): ApiResult<DeviceSummary> =
        core.get(ApiPaths.Device.DEVICES_SUMMARY) { accept(ContentType.Application.Json) }

    /** POST to [ApiPaths.Device.messageRead] for the given message. */
    suspend fun markMessageRead(messageId: String): ApiResult<Unit> {
        val method = HttpMethod.Post
        val path = ApiPaths.Device.messageRead(messageId)
        val query = emptyList<Pair<String, Any?>>()

        // Sends the first attempt and the retry alike; a null token sends the request without an
        // Authorization header.
        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) {
                        parameter(k, v)
                    }
                }
            }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the tokens once and repeat the request with the new access token.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Reads the token store again so the retry uses whatever token the refresh left
                // there, not firstToken.
                response = send(core.tokens.get()?.accessToken)
            }
            // Only the last response counts, so a retry that also gets 401 ends as Failure.
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
