package app.aldebex.network

import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

internal class AuthApi(private val core: HttpCore) {

    // --- Logout -----------------------------------------------------------------------------------

    /**
     * Cierra sesión con un POST autenticado. Limpia los tokens locales siempre, aunque el POST
     * falle, y devuelve el resultado del POST.
     */
    suspend fun logout(): ApiResult<Unit> {
        val method = HttpMethod.Post
        val path = "/v1/auth/logout"
        val query = emptyList<Pair<String, Any?>>()

        suspend fun send(token: String?): HttpResponse =
            core.client.request(core.url(path)) {
                this.method = method
                // With no stored token the request goes out without Authorization.
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                header("X-Aldebex-Caps", "talk")
                for ((k, v) in query) {
                    if (v != null) parameter(k, v)
                }
            }

        // The result is kept rather than returned so tokens are cleared only after both attempts,
        // which still need the stored token.
        val result: ApiResult<Unit> = try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // 401: se refresca la sesión y, si se pudo, se reintenta una vez con el token nuevo.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // The token is read again because a successful refresh replaces the stored one.
                response = send(core.tokens.get()?.accessToken)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                // Respuesta Unit: el cuerpo no se decodifica.
                ApiResult.Success(Unit)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine propagates instead of being reported as a
            // NetworkError.
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
        // Limpiar tokens local SIEMPRE.
        core.tokens.set(null)
        return result
    }

}
