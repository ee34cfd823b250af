package app.aldebex.network

import android.util.Log
import app.aldebex.model.aldebexJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.TimeUnit

/** Builds the one HTTP client the app shares between the REST API, realtime and voice. */
object AldebexHttp {

    private const val TAG = "AldebexHttp"

    /**
     * An OkHttp client that speaks JSON with [aldebexJson], hands every status back to the
     * caller (non-2xx answers become [ApiResult.Failure], not exceptions), times out stalled
     * connections and opens WebSockets, pinged every 20 s so a dead one is noticed. With
     * [debug] each exchange's method, URL and status is logged; headers and bodies never are.
     */
    fun create(debug: Boolean): HttpClient {
        val client = HttpClient(OkHttp) {
            expectSuccess = false
            engine {
                config { pingInterval(20, TimeUnit.SECONDS) }
            }
            install(ContentNegotiation) { json(aldebexJson) }
            install(HttpTimeout) {
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 30_000
            }
            install(WebSockets)
        }
        if (debug) {
            client.plugin(HttpSend).intercept { request ->
                execute(request).also { call ->
                    Log.d(TAG, "${request.method.value} ${request.url.buildString()} -> ${call.response.status.value}")
                }
            }
        }
        return client
    }
}
