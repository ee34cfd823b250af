/*
 * Exposes the device-side calls for linking, revoking and registering as suspend functions, each
 * sending one request through the shared HttpCore to a /v1/senior path and returning an ApiResult.
 */
package app.aldebex.network

import app.aldebex.model.Link
import app.aldebex.model.LinkCode
import app.aldebex.model.LinkStatus
import io.ktor.http.HttpMethod

class DeviceApi(private val core: HttpCore) {

    /**
     * Sends a POST with no body and returns the new LinkCode wrapped in ApiResult.
     */
    suspend fun createLinkCode(): ApiResult<LinkCode> = core.request(
        method = HttpMethod.Post,
        path = "/v1/senior/link-codes",
    )

    // A null status leaves the filter out of the query.
    suspend fun links(status: LinkStatus? = null): ApiResult<List<Link>> = core.request(
        method = HttpMethod.Get,
        path = "/v1/senior/links",
        query = listOf("status" to status),
    )

    /**
     * Sends a POST with no body, and its result carries no payload (Unit).
     */
    suspend fun revoke(): ApiResult<Unit> = core.request(
        method = HttpMethod.Post,
        path = "/v1/senior/revoke",
    )

    // Registers the device and announces which optional calling capabilities it supports.
    suspend fun registerDevice(): ApiResult<Unit> = core.request(
        method = HttpMethod.Post,
        path = "/v1/senior/device",
        body = DeviceRegistration(capabilities = listOf(Capabilities.TALK)),
    )

    /**
     * Sends the new device id in a DeviceRelink body and returns the resulting DeviceStatus.
     */
    suspend fun relink(newDeviceId: String): ApiResult<DeviceStatus> = core.request(
        method = HttpMethod.Post,
        path = "/v1/senior/device/relink",
        body = DeviceRelink(newDeviceId = newDeviceId),
    )
}
