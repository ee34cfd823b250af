package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Proposal
import io.ktor.client.call.body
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
import java.util.concurrent.CancellationException

class FamilyApi internal constructor(private val core: HttpCore) {

    /** POST to the senior's proposals path. The Idempotency-Key is stamped here. */
    suspend fun propose(
        seniorId: String,
        request: CreateProposalRequest,
        idempotencyKey: String?,
    ): ApiResult<Proposal> {
        val path = ApiPaths.Family.proposals(seniorId)
        // create-once: the Idempotency-Key is derived from the caller's key.
        val key = core.key(idempotencyKey)
        // A fresh builder is made for each attempt, so the retry carries the new token while
        // sending the same key and body.
        suspend fun send(token: String?): HttpResponse {
            val builder = HttpRequestBuilder().apply {
                url(core.url(path))
                method = HttpMethod.Post
                if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                // create-once: the same key is sent on every retry of this request.
                if (key != null) header("Idempotency-Key", key)
                header("X-Aldebex-Caps", "talk")
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            return HttpStatement(builder, core.client).execute()
        }
        return try {
            val firstToken = core.tokens.get()?.accessToken
            var response = send(firstToken)
            // A 401 gets at most one retry, and only when core.refresh, given the rejected token,
            // returns true; a second 401 falls through as a Failure.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                response = send(core.tokens.get()?.accessToken)
            }
            if (response.status.isSuccess()) {
                try {
                    ApiResult.Success(response.body<Proposal>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The status was a success but the body didn't decode as a Proposal; the real
                    // status is kept in the problem.
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value, "client.bad_response", "Undecodable response", e.message,
                        ),
                    )
                }
            } else {
                ApiResult.Failure(core.problemOf(response))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    }
