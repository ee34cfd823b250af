package app.aldebex.network

import app.aldebex.model.ProblemDetails
import app.aldebex.model.RaiseSosRequest
import app.aldebex.model.SosEvent
import io.ktor.client.call.bodyNullable
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.typeOf

class DeviceApi(private val core: HttpCore) {

    suspend fun raiseSos(request: RaiseSosRequest): ApiResult<SosEvent> {
        val method = HttpMethod.Post
        val path = "/v1/senior/sos"

        // A fresh builder per attempt lets the retry carry the refreshed token. A null token sends
        // no Authorization header.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder()
            builder.url(core.url(path))
            builder.method = method
            if (token != null) {
                builder.header(HttpHeaders.Authorization, "Bearer $token")
            }
            builder.header("X-Aldebex-Caps", "talk")
            builder.contentType(ContentType.Application.Json)
            builder.setBody(request)
            return HttpStatement(builder, core.client).execute()
        }

        suspend fun decode(response: HttpResponse): ApiResult<SosEvent> {
            // Error statuses skip decoding and go through problemOf.
            if (!response.status.isSuccess()) {
                return ApiResult.Failure(core.problemOf(response))
            }
            return try {
                // A null body fails the cast and lands in the catch below as client.bad_response.
                val event = response.call.bodyNullable(
                    TypeInfo(SosEvent::class, typeOf<SosEvent>()),
                ) as SosEvent
                ApiResult.Success(event)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(
                    ProblemDetails.of(
                        response.status.value,
                        "client.bad_response",
                        "Undecodable response",
                        e.message,
                    ),
                )
            }
        }

        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // On 401, refresh the token once and retry with the new one
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            decode(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }
}
