package app.aldebex.network

import app.aldebex.model.ProblemDetails

/**
 * The outcome of one API call: never thrown, always returned. A non-2xx answer or an
 * undecodable body is a [Failure]; a transport error (no answer at all) is a [NetworkError].
 */
sealed class ApiResult<out T> {

    /** A 2xx answer with its decoded body; the value is null only where the call says so. */
    data class Success<out T>(val value: T) : ApiResult<T>()

    /** The server (or a local check) refused the call with [problem]. */
    data class Failure(val problem: ProblemDetails) : ApiResult<Nothing>() {
        /** The HTTP status of the answer, or of the local check. */
        val status: Int get() = problem.status

        /** The machine-readable reason, e.g. `code_expired` or `http_404`. */
        val code: String get() = problem.code
    }

    /** No answer was had: the connection failed, timed out or broke off. */
    data class NetworkError(val cause: Throwable) : ApiResult<Nothing>()
}

/** Runs [action] on the value of a [ApiResult.Success] and hands back the same result. */
inline fun <T> ApiResult<T>.onSuccess(action: (T) -> Unit): ApiResult<T> {
    if (this is ApiResult.Success) action(value)
    return this
}
