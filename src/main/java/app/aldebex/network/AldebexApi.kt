package app.aldebex.network

import app.aldebex.model.aldebexJson
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json

/**
 * The backend's client library: one [HttpCore] over the shared [httpClient], and the API of each
 * resource on top of it.
 */
class AldebexApi(
    httpClient: HttpClient,
    private val baseUrl: BaseUrlProvider,
    tokenStore: TokenStore,
    json: Json = aldebexJson,
) {
    private val core = HttpCore(httpClient, baseUrl, tokenStore, json)

    val auth = AuthApi(core)
    val me = MeApi(core)
    val device = DeviceApi(core)
    val family = FamilyApi(core)
    val talk = TalkApi(core)
    val ai = AiApi(core)
    val media = MediaApi(core)
    val system = SystemApi(core)

    /** The WebSocket URL of the voice endpoint at [path] on the current backend. */
    fun voiceUrl(path: String): String = webSocketUrl(baseUrl.baseUrl(), path)
}
